package com.taptap.sdk.cloudsave.internal

import com.taptap.sdk.cloudsave.ArchiveData
import com.taptap.sdk.cloudsave.ArchiveMetadata
import com.taptap.sdk.cloudsave.BuildConfig
import com.taptap.sdk.cloudsave.internal.model.ArchiveListResponse
import com.taptap.sdk.cloudsave.internal.model.CloudSaveError
import com.taptap.sdk.cloudsave.internal.model.CloudSaveToken
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapLogin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A failed cloud save request: the server's error, or code -1 when no answer came. */
internal class CloudSaveException(val error: CloudSaveError) : Exception(error.msg)

/**
 * The cloud save server. Requests are signed with the signed-in account's cloud save token (its
 * kid and an HMAC of time, nonce, method and path with its key), asked for once per account.
 */
internal object CloudSaveApi {
    const val READY = 200
    const val NOT_SIGNED_IN = 401

    /** Set by TapCloudSaveInitTask during TapTapSdk.init. */
    lateinit var options: TapTapSdkOptions
    /** Gets the status of each token request: READY, or the code of its error. */
    @Volatile
    var statusCallback: TapCloudSaveCallback? = null
    private val lock = Mutex()
    private var token: Pair<String, CloudSaveToken>? = null

    private val http by lazy {
        TapHttp.newBuilder("TapCloudSave", BuildConfig.VERSION_NAME)
            .domain(if (options.region == RegionType.CN) "tapsdk.tapapis.cn" else "tapsdk.tapapis.com").build()
    }

    /** Drops the kept token; the next request asks for a new one and reports its status. */
    fun reset() {
        token = null
    }

    /** The signed-in account's cloud save token. */
    suspend fun token(): CloudSaveToken = lock.withLock {
        val account = TapTapLogin.getCurrentTapAccount()
        token?.takeIf { it.first == account?.sdkToken?.kid }?.let { return@withLock it.second }
        val result = runCatching {
            if (account == null) throw CloudSaveException(CloudSaveError(NOT_SIGNED_IN, "not signed in", "not_signed_in"))
            call<CloudSaveToken>(http.post("/cloud-save/v1/token").addHeader("Authorization", "Bearer ${account.sdkToken.kid}")
                .body(buildJsonObject { put("client_id", options.clientId) }.toString())).also { token = account.sdkToken.kid to it }
        }
        statusCallback?.onResult(result.fold({ READY }, { it.toCloudSaveError().code }))
        result.getOrThrow()
    }

    suspend fun list() = call<ArchiveListResponse>(signed("GET", "/cloud-save/v1/archives")).saves

    suspend fun create(metadata: ArchiveMetadata, file: String, cover: String?) =
        call<ArchiveData>(signed("POST", "/cloud-save/v1/archive").body(upload(null, metadata, file, cover)))

    suspend fun update(uuid: String, metadata: ArchiveMetadata, file: String, cover: String?) =
        call<ArchiveData>(signed("POST", "/cloud-save/v1/archive/update").body(upload(uuid, metadata, file, cover)))

    suspend fun data(uuid: String, fileId: String): ByteArray = Base64.getDecoder().decode(
        call<String>(signed("GET", "/cloud-save/v1/archive/data").addQuery("uuid", uuid).addQuery("file_id", fileId)))

    /** The metadata and the bytes of the file (and of the cover, if a path is given), in Base64. */
    private fun upload(uuid: String?, metadata: ArchiveMetadata, file: String, cover: String?) = buildJsonObject {
        uuid?.let { put("uuid", it) }
        TapJson.json.encodeToJsonElement(metadata).jsonObject.forEach { (key, value) -> put(key, value) }
        put("file", Base64.getEncoder().encodeToString(File(file).readBytes()))
        cover?.takeIf { it.isNotEmpty() }?.let { put("cover", Base64.getEncoder().encodeToString(File(it).readBytes())) }
    }.toString()

    private suspend fun signed(method: String, path: String): TapHttpParam {
        val token = token()
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(token.macKey.toByteArray(), "HmacSHA256")) }
            .doFinal("$ts\n$nonce\n$method\n$path\n".toByteArray())
        return (if (method == "GET") http[path] else http.post(path)).addHeader("Authorization",
            "MAC id=\"${token.kid}\",ts=\"$ts\",nonce=\"$nonce\",mac=\"${Base64.getEncoder().encodeToString(mac)}\"")
    }

    /** Sends [param]; the envelope's data as T, or a CloudSaveException with the server's error. */
    private suspend inline fun <reified T> call(param: TapHttpParam): T = TapHttpCall(param, TapHttpParser { body ->
        val envelope = TapJson.json.parseToJsonElement(body).jsonObject
        val data = envelope["data"] ?: JsonNull
        if (envelope["success"]?.jsonPrimitive?.booleanOrNull != true) {
            throw CloudSaveException(TapJson.json.decodeFromJsonElement<CloudSaveError>(data))
        }
        TapJson.json.decodeFromJsonElement<T>(data)
    }).enqueueResult().getOrThrow()
}

internal fun Throwable.toCloudSaveError() = (this as? CloudSaveException)?.error ?: CloudSaveError(msg = message ?: toString())
