/*
 * Stores and caches device identifiers in one private SharedPreferences file: the OAID and Android
 * ID as plain text, and the EID and serial encrypted through OAIDCrypto with a key derived from
 * the package name. Each getter reads the file once, keeps the value in a volatile field and
 * returns that copy until clearCache resets it. Each save writes through and refreshes the cache
 * only when the write reports success. Reading the EID also migrates older data: ciphertext
 * without a format marker gets the marker, a valid plain EID is encrypted, and a value from the
 * separate legacy file is re-encrypted into the main file before that file is deleted. Every write
 * to a cache field happens under the single lock object.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/** ADN 设备身份信息管理器（OAID、Android ID、EID） */
public class AdnDeviceManager {
    private static final String TAG = "AdnDeviceManager";

    /**
     * Preferences file that holds all four identifiers plus the EID format marker.
     */
    public static final String SP_NAME = "dirichlet_device_http_infos_cache";
    /** OAID key */
    public static final String KEY_ADN_DID = "deviceInfo_adn_did";
    /** Android ID key（明文存储）。 */
    public static final String KEY_ANDROID_ID = "deviceInfo_android_id";
    /** EID ciphertext key（密钥派生：包名）。 */
    public static final String KEY_EID = "deviceInfo_eid";
    /** EID 密文格式标记。缺失表示旧密文，由 getEid() 按旧格式解密后迁移。 */
    static final String KEY_EID_FORMAT = "deviceInfo_eid_format";

    /**
     * Separate older preferences file, only read by readLegacyEid and deleted by
     * dropLegacyEidStore.
     */
    static final String LEGACY_EID_SP_NAME = "ionia_security";
    static final String LEGACY_EID_KEY = "eid";
    /**
     * Written in the same commit as the EID ciphertext; readStoredEid treats 1 as current, 0 (key
     * absent) as older data, and any other value as unreadable.
     */
    static final int EID_FORMAT_V1 = 1;
    /**
     * Serial ciphertext, encrypted with the same package-derived key as the EID.
     */
    private static final String KEY_SERIAL = "deviceInfo_serial_encrypted";
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile AdnDeviceManager instance;

    // 内存缓存，保证读取快速
    private volatile String cachedAdnDid;
    /**
     * For these cache fields null means not loaded yet, while "" means loaded and absent, which is
     * also cached.
     */
    private volatile String cachedAndroidId;
    private volatile String cachedEid;
    private volatile String cachedSerial;

    /**
     * Application context, so the singleton does not keep the caller's Activity alive.
     */
    private final Context appContext;

    private AdnDeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static AdnDeviceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdnDeviceManager.class) {
                if (instance == null) {
                    instance = new AdnDeviceManager(context);
                }
            }
        }
        return instance;
    }

    /** 获取缓存的 OAID（{@link #KEY_ADN_DID}）。 */
    public String getAdnDid() {
        if (cachedAdnDid != null) return cachedAdnDid;
        synchronized (lock) {
            if (cachedAdnDid != null) return cachedAdnDid;
            // Returns "" without caching it, so a later call tries the file again.
            if (appContext == null) return "";
            try {
                SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                // A missing key caches "", and that value stays until clearCache even if the file
                // changes.
                cachedAdnDid = sp.getString(KEY_ADN_DID, "");
                return cachedAdnDid;
            } catch (Throwable e) {
                // A read failure is not cached, unlike getAndroidId, where readString turns the
                // error into a cached "".
                return "";
            }
        }
    }

    /** 获取缓存的 Android ID */
    public String getAndroidId() {
        if (cachedAndroidId != null) return cachedAndroidId;
        synchronized (lock) {
            if (cachedAndroidId != null) return cachedAndroidId;
            cachedAndroidId = readString(KEY_ANDROID_ID);
            return cachedAndroidId;
        }
    }

    /**
     * 获取缓存的 EID（密钥派生：包名）。
     *
     * <p>优先新格式（{@link #EID_FORMAT_V1}）；无格式标记时按旧密文解密，成功后补写格式标记；
     * 若历史明文为合法 EID，则加密写入；否则回退读取旧版存储。
     */
    public String getEid() {
        if (cachedEid != null) return cachedEid;
        synchronized (lock) {
            if (cachedEid != null) return cachedEid;

            // Returns a valid EID or "", after any migration or clearing inside the main file.
            String plain = readStoredEid();
            // Only an empty main store falls back to the legacy file.
            if (TextUtils.isEmpty(plain)) {
                plain = readLegacyEid();
                if (isValidEid(plain)) {
                    // The legacy file is deleted only after the commit succeeds, so a failed write
                    // leaves the old copy for the next attempt.
                    if (writeEncryptedEid(plain)) {
                        dropLegacyEidStore();
                    }
                    cachedEid = plain;
                    return cachedEid;
                }
            }
            // Reached when the main store supplied the value or the legacy value was invalid; the
            // legacy file is dropped in both cases.
            dropLegacyEidStore();
            // The cache ends up holding either a valid EID or "", never malformed text.
            cachedEid = isValidEid(plain) ? plain : "";
            return cachedEid;
        }
    }

    /** 获取缓存的 Serial（密钥派生：包名）。 */
    public String getSerial() {
        // Always takes the lock, with no unlocked fast path.
        synchronized (lock) {
            if (cachedSerial == null) {
                String encrypted = readString(KEY_SERIAL);
                String plain = TextUtils.isEmpty(encrypted) ? "" : OAIDCrypto.decrypt(encrypted, eidKey());
                // A null result from decrypt is cached as "".
                cachedSerial = plain != null ? plain : "";
            }
            return cachedSerial;
        }
    }

    /** 保存 ADN DID（OAID）到 SharedPreferences，并更新缓存 */
    public void saveAdnDid(String adnDid) {
        // An empty value is ignored, so this method cannot clear a stored OAID.
        if (TextUtils.isEmpty(adnDid)) {
            return;
        }

        synchronized (lock) {
            if (appContext == null) {
                return;
            }

            try {
                SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(KEY_ADN_DID, adnDid);
                // apply writes to disk asynchronously, so the cache is updated before any disk
                // failure could be seen.
                editor.apply();
                cachedAdnDid = adnDid;
            } catch (Throwable e) {
            }
        }
    }

    /** 保存 Android ID（明文存储） */
    public void saveAndroidId(String androidId) {
        if (TextUtils.isEmpty(androidId)) return;
        synchronized (lock) {
            // writeString uses apply, so true only means the edit was queued.
            if (writeString(KEY_ANDROID_ID, androidId)) {
                cachedAndroidId = androidId;
            }
        }
    }

    /** 保存 EID（密钥派生：包名） */
    public void saveEid(String eid) {
        if (!isValidEid(eid)) {
            return;
        }
        synchronized (lock) {
            // commit is synchronous; the cache update and the legacy deletion happen only after it
            // returns true.
            if (writeEncryptedEid(eid)) {
                cachedEid = eid;
                dropLegacyEidStore();
            }
        }
    }

    /** 保存 Serial（密钥派生：包名） */
    public void saveSerial(String serial) {
        // Rejects empty input and the string "unknown" in any letter case.
        if (TextUtils.isEmpty(serial) || "unknown".equalsIgnoreCase(serial)) {
            return;
        }
        synchronized (lock) {
            String encrypted = OAIDCrypto.encrypt(serial, eidKey());
            // If encryption yields null or "", the earlier cache and stored value stay unchanged.
            if (!TextUtils.isEmpty(encrypted) && writeString(KEY_SERIAL, encrypted)) {
                cachedSerial = serial;
            }
        }
    }

    /** 清除内存缓存，不修改已存储的数据 */
    public void clearCache() {
        // The next getter call rereads each value from the file.
        synchronized (lock) {
            cachedAdnDid = null;
            cachedAndroidId = null;
            cachedSerial = null;
            cachedEid = null;
        }
    }

    private final Object lock = new Object();

    /**
     * 合法 EID 格式：{@code eid_} 前缀 + 32 位小写十六进制（总长 36）。
     */
    public static boolean isValidEid(String eid) {
        // Example: "eid_" followed by 32 characters from 0-9a-f gives length 36 and passes; an
        // uppercase 'A' or a 31-character tail fails.
        if (eid == null || eid.length() != 36 || !eid.startsWith("eid_")) return false;
        // Starts at index 4 to skip the "eid_" prefix.
        for (int i = 4; i < eid.length(); i++) {
            char c = eid.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) return false;
        }
        return true;
    }

    /**
     * Null when there is no context; it is passed on to OAIDCrypto without a check.
     */
    private String eidKey() {
        if (appContext == null) return null;
        return OAIDCrypto.deriveKey(appContext.getPackageName());
    }

    private int readEidFormat() {
        // -1 for no context or a read error, so it matches neither 0 nor 1 and readStoredEid
        // clears the entry.
        if (appContext == null) return -1;
        try {
            SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            return sp.getInt(KEY_EID_FORMAT, 0);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Example: stored ciphertext with marker 1 that decrypts to a valid EID is returned as is;
     * with no marker it is returned and the marker is added; anything that yields no valid EID is
     * removed.
     */
    private String readStoredEid() {
        String stored = readString(KEY_EID);
        if (TextUtils.isEmpty(stored)) return "";

        int fmt = readEidFormat();
        if (fmt == EID_FORMAT_V1) {
            String plain = OAIDCrypto.decrypt(stored, eidKey());
            if (isValidEid(plain)) return plain;
            // A marked value that no longer decrypts to a valid EID is wiped, together with its
            // marker.
            clearStoredEid();
            return "";
        }

        if (fmt == 0) {
            // Legacy migration: ciphertext without a format marker.
            String migratePlain = OAIDCrypto.decrypt(stored, eidKey());
            if (isValidEid(migratePlain)) {
                // Rewrites the same ciphertext, now with marker 1, so the next read takes the fast
                // branch.
                writeCiphertextV1(stored);
                return migratePlain;
            }
            if (isValidEid(stored)) {
                // Legacy plaintext: encrypt now.
                writeEncryptedEid(stored);
                return stored;
            }
        }

        // Unknown markers and unmarked values that are neither decryptable nor plain EIDs end
        // here.
        clearStoredEid();
        return "";
    }

    private void clearStoredEid() {
        if (appContext == null) return;
        try {
            // commit is synchronous, and both keys are removed together so no marker is left
            // without a value.
            appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_EID)
                    .remove(KEY_EID_FORMAT)
                    .commit();
        } catch (Throwable ignored) {
        }
    }

    private boolean writeEncryptedEid(String eid) {
        String ciphertext = OAIDCrypto.encrypt(eid, eidKey());
        if (ciphertext == null) return false;
        return writeCiphertextV1(ciphertext);
    }

    /**
     * Ciphertext and marker go in one commit so they never disagree on disk.
     */
    private boolean writeCiphertextV1(String ciphertext) {
        if (appContext == null) return false;
        try {
            SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            return sp.edit()
                    .putString(KEY_EID, ciphertext)
                    .putInt(KEY_EID_FORMAT, EID_FORMAT_V1)
                    .commit();
        } catch (Throwable e) {
            return false;
        }
    }

    private String readLegacyEid() {
        if (appContext == null) return "";
        try {
            SharedPreferences sp = appContext.getSharedPreferences(LEGACY_EID_SP_NAME, Context.MODE_PRIVATE);
            // The legacy value is read as stored, with no decryption.
            String raw = sp.getString(LEGACY_EID_KEY, "");
            return raw == null ? "" : raw;
        } catch (Throwable e) {
            return "";
        }
    }

    private void dropLegacyEidStore() {
        if (appContext == null) return;
        try {
            // deleteSharedPreferences exists from API 24; on older releases the resulting error is
            // caught here.
            appContext.deleteSharedPreferences(LEGACY_EID_SP_NAME);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns "" for a missing key, a null value, no context or any error, so callers only need to
     * test emptiness.
     */
    private String readString(String key) {
        if (appContext == null) return "";
        try {
            SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String value = sp.getString(key, "");
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }

    private boolean writeString(String key, String value) {
        if (appContext == null) return false;
        try {
            SharedPreferences sp = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // apply is asynchronous, so a later disk failure is not reported and true only means
            // the edit was queued.
            sp.edit().putString(key, value).apply();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

}
