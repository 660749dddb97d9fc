/*
 * Opens, closes and feeds data to the moment dialog through TapTapMomentPlatform. The close
 * methods act at once when the dialog is showing, or else register a show callback that runs the
 * close when it appears. The JSON helpers build payloads that openTapMoment puts, as strings, into
 * a Bundle along with the client id and show type.
 */
package com.taptap.sdk.moment

import android.os.Bundle
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform
import com.taptap.sdk.moment.legacy.widget.FilePicker
import com.taptap.sdk.moment.legacy.widget.dialog.Alert
import com.taptap.sdk.moment.legacy.widget.dialog.BottomSheet
import com.taptap.sdk.moment.model.PublishMetaData
import com.taptap.sdk.moment.wrapper.NoticeUtils
import org.json.JSONObject

object Moment {
    /**
     * @description 关闭动态popup
     */
    fun closeMomentWithConfirmDialog() {
        val isShowing = TapTapMomentPlatform.isShowing()
        // When the dialog is not up yet, the dismissal is deferred to the show callback so it
        // still happens as soon as the dialog appears.
        if (!isShowing) {
            TapTapMomentPlatform.setMomentShowCallback {
                BottomSheet.dismissWhenShow()
                TapTapMomentPlatform.closeMomentDialog()
            }
        } else {
            BottomSheet.dismissWhenShow()
            TapTapMomentPlatform.closeMomentDialog()
        }
    }

/**     * @description 关闭动态popup（兼容游戏自定义dialog）     */

fun closeMomentWithConfirmDialog(createAlertDialog: () -> Alert) {
    // The game's dialog is built right away, even when showing it has to wait for the moment
    // dialog to appear.
    val hasShowDialog = createAlertDialog()
    val isShowing = TapTapMomentPlatform.isShowing()
    if (isShowing) {
        hasShowDialog.show(TapTapMomentPlatform.getActivity().fragmentManager, Alert.TAG)
    } else {
        TapTapMomentPlatform.setMomentShowCallback {
            hasShowDialog.show(TapTapMomentPlatform.getActivity().fragmentManager, Alert.TAG)
        }
    }
}

suspend fun getNoticeData(): Result<TapCloudNotice> {
    // clientId is set by MomentInitializeTask.execute, so this must run after SDK initialization.
    return NoticeUtils.getNoticeInfo(TapMomentInternal.clientId)
}

fun idToJSONObject(id: String?): JSONObject? {
    // A null id yields null; otherwise the result is {"id": id}.
    return id?.let {
        val dataJSONObject = JSONObject()
        dataJSONObject.put("id", it)
        return dataJSONObject
    }
}

fun videoMetaDataToJSONObject(publishMetaData: PublishMetaData): JSONObject {
    val dataJSONObject = JSONObject()
    val videoArray = FilePicker.getFileValidPathArray(
        publishMetaData.videoPaths.toTypedArray(),
        TapTapMomentPlatform.getActivity()
    )
    val imageArray = FilePicker.getFileValidPathArray(
        publishMetaData.imagePaths.toTypedArray(),
        TapTapMomentPlatform.getActivity()
    )
    // A null or empty path array adds no key, so the payload has neither video_paths nor
    // image_paths when no valid files remain.
    if (videoArray != null && videoArray.length() > 0) {
        dataJSONObject.put("video_paths", videoArray)
    }
    if (imageArray != null && imageArray.length() > 0) {
        dataJSONObject.put("image_paths", imageArray)
    }
    dataJSONObject.put("content", publishMetaData.content)
    return dataJSONObject
}

fun openTapMoment(showType: Int, dataParams: JSONObject? = null, params: JSONObject? = null) {
    val config = Bundle()
    config.putString("type", "moment")
    config.putString("client_id", TapMomentInternal.clientId)
    config.putInt("show_type", showType)
    // data and params are added only when given, each as the string form of its JSON object.
    if (dataParams != null) {
        config.putString("data", dataParams.toString())
    }
    if (params != null) {
        config.putString("params", params.toString())
    }
    TapTapMomentPlatform.showMomentDialog(config)
}
}
