/*
 * Bridges camera capture and image upload requests from JavaScript to native code through a shared
 * callback registry. At construction the plugin registers two reply handlers in the "JSPlugin"
 * registry. takePicture packs positional JS arguments into CameraParameters and calls
 * "CaptureAction", while savePicture uploads an image on the IO dispatcher and posts the result to
 * "SaveReplyAction". Each reply handler holds the JsCallback2 of the latest request of its kind
 * and turns the CaptureResult it receives into either a resolved JSON object or reject(0).
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.jsbridge.JsCallback2
import app.jsbridge.Plugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers.ImageHelper
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import com.calvelia.nfresponder.apis.utils.camera.CameraDriver
import com.calvelia.nfresponder.apis.utils.resource.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * JSBridge plugin exposing `takePicture`/`savePicture`/`cleanup`.
 *
 * Replies arrive through the JsCallbacks registered for `CaptureReplyAction`
 * and `SaveReplyAction`, which format a JSON object and resolve or reject
 * the stored callback context.
 *
 * Action handlers are extracted from the when() into private inner classes.
 */
class CameraPlugin(activity: Activity) : Plugin(activity) {

    /**
     * One instance serves every takePicture call, so a second request before the first reply
     * replaces the stored context and only the newer caller gets the answer.
     */
    private val cameraReplyCallback: CameraReplyHandler = CameraReplyHandler()
    private val saveReplyCallback: SaveReplyHandler = SaveReplyHandler()
    private val registrar: JsPluginRegister

    /**
     * Registration happens once per plugin instance, so any code calling "CaptureReplyAction" or
     * "SaveReplyAction" on the "JSPlugin" registry reaches these handlers.
     */
    init {
        registrar = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
        registrar.register("SaveReplyAction", saveReplyCallback)
        registrar.register("CaptureReplyAction", cameraReplyCallback)
    }

    private inner class TakePictureHandler(action: String, callbackContext: JsCallback2) : ActionHandler(action, callbackContext) {
        override fun onAction(arguments: JSONArray?) {
            // Null arguments become an empty array, so every optInt/optBoolean/optString below
            // falls back to its default rather than throwing.
            val args = arguments ?: JSONArray()

            val params = CameraParameters().also {
                // Positions come from CamParam ordinals; a missing index gives the default, e.g.
                // no argument 3 yields targetWidth 1280, and no argument 0 yields quality 50.
                it.quality = args.optInt(CamParam.quality.ordinal, 50)
                it.destinationType = args.optInt(CamParam.destinationType.ordinal)
                it.sourceType = args.optInt(CamParam.sourceType.ordinal, 1)
                it.targetWidth = args.optInt(CamParam.targetWidth.ordinal, 1280)
                it.targetHeight = args.optInt(CamParam.targetHeight.ordinal, 1920)
                it.encodingType = args.optInt(CamParam.encodingType.ordinal, 0)
                it.mediaType = args.optInt(CamParam.mediaType.ordinal)
                it.allowEdit = args.optBoolean(CamParam.allowEdit.ordinal)
                it.correctOrientation = args.optBoolean(CamParam.correctOrientation.ordinal)
                it.saveToPhotoAlbum = args.optBoolean(CamParam.saveToPhotoAlbum.ordinal)
                it.popoverOptions = args.optInt(CamParam.popoverOptions.ordinal)
                it.cameraDirection = args.optInt(CamParam.cameraDirection.ordinal)
                it.urlPath = args.optString(CamParam.urlPath.ordinal)
                it.id = args.optLong(CamParam.id.ordinal)
                it.origPath = args.optString(CamParam.origPath.ordinal)
            }
            // The context is stored before the registry call so that a reply sent during the call
            // still finds its caller.
            cameraReplyCallback.setCallbackContext(callbackContext)

            // Hands the parameters to whatever is registered under "CaptureAction"; keepContext
            // runs only when the returned value is above zero.
            val retval = registrar.call(
                "CaptureAction", params
            )
            if (retval > 0) {
                keepContext()
            }
        }
    }

    private inner class SavePictureHandler(action: String, callbackContext: JsCallback2, args: JSONArray) : ActionHandler(action, callbackContext) {
        override fun onAction(arguments: JSONArray?) {
            val args = arguments ?: JSONArray()

            // Indices 12, 13 and 14 must exist and the two paths must be strings, otherwise
            // get/getLong or the cast throws before any reply is sent.
            val urlPath = args.get(CamParam.urlPath.ordinal) as String
            var id = args.getLong(CamParam.id.ordinal)
            var origPath: String? = args.get(CamParam.origPath.ordinal) as String
            // Set before the checks below so their failure results, posted to "SaveReplyAction",
            // are rejected to this caller with 0.
            saveReplyCallback.setCallbackContext(callbackContext)

            if (TextUtils.isEmpty(urlPath)) {
                FirebaseCrashlytics.getInstance().log(
                    "Error: SavePictureHandler.save($id): uriPath is empty!!"
                )
                FirebaseCrashlytics.getInstance().recordException(
                    Exception(
                        "Error: SavePictureHandler.save($id): uriPath is empty!!"
                    )
                )

                val registrar = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
                val capturedData: CameraDriver.CaptureResult = CameraDriver.CaptureResult()
                capturedData.isSuccess = false
                registrar.call(
                    "SaveReplyAction", capturedData
                )
                return
            }

            // An empty original path is turned into null so save passes no source Uri to the
            // upload.
            origPath = when {
                TextUtils.isEmpty(origPath) -> null
                else -> origPath
            }

            try {
                // Google Photos content URIs: encode the inner URI, then restore its path separators.
                // An inner URI that is already encoded has no "content:" after the start and is
                // kept as it is.
                val innerUriStart = origPath?.indexOf("content:", 1) ?: -1
                if (origPath != null && origPath.startsWith("content://com.google.android.apps.photos.contentprovider") && innerUriStart > 0) {
                    val providerPrefix = origPath.substring(0, innerUriStart)
                    val innerUri = origPath.substring(innerUriStart)
                    val encodedInnerUri = URLEncoder.encode(innerUri, "UTF-8")
                    val encodedPath = providerPrefix + encodedInnerUri
                    // Only the inner URI after the provider prefix is URL-encoded, and the
                    // ORIGINAL/NONE/image separators are then put back.
                    origPath = encodedPath.replace("%2FORIGINAL%2FNONE%2Fimage", "/ORIGINAL/NONE/image")
                    val firstSeparator = origPath.indexOf("%2F")
                    val pathHead = origPath.substring(0, firstSeparator)
                    val pathTail = origPath.substring(firstSeparator, origPath.length)
                    origPath = pathHead + pathTail.replace("%2F", "/")
                }
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().log(
                    "Error: SavePictureHandler.save($id): failed to decode Google Path: $origPath"
                )
                FirebaseCrashlytics.getInstance().recordException(
                    Exception(
                        "Error: SavePictureHandler.save($id): failed to decode Google Path: $origPath"
                    )
                )

                val registrar = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
                val capturedData: CameraDriver.CaptureResult = CameraDriver.CaptureResult()
                capturedData.isSuccess = false
                registrar.call(
                    "SaveReplyAction", capturedData
                )
                return
            }

            // keepContext follows the launch, so the reply that arrives later from the coroutine
            // can still use this callback.
            save(activity as AppCompatActivity, urlPath, origPath, id)
            keepContext()
        }

        fun save(activity: AppCompatActivity, uriPath: String, origPath: String?, id: Long) {
            val registrar = CallbackRegistry.getInstance().getOrCreate("JSPlugin", JsPluginRegister::class.java) as JsPluginRegister
            val capturedData: CameraDriver.CaptureResult = CameraDriver.CaptureResult()
            capturedData.requestId = id
            // Both scopes share the activity's lifecycle job, so the upload and its reply are
            // cancelled when that lifecycle ends; only the dispatcher differs.
            val mainScope = CoroutineScope(activity.lifecycleScope.coroutineContext + Dispatchers.Main)
            val backgroundScope = CoroutineScope(activity.lifecycleScope.coroutineContext + Dispatchers.IO)

            backgroundScope.launch {
                // Any throwable from the upload is turned into an error Resource carrying its
                // message, so the reply below is always posted.
                val res: com.calvelia.nfresponder.apis.utils.resource.Resource<String> = try {
                    ImageHelper.uploadCompressedImage(activity, Uri.parse(uriPath), origPath?.let { Uri.parse(it) }, false)
                } catch (e: Throwable) {
                    val res = com.calvelia.nfresponder.apis.utils.resource.Resource.error(e.message, e.message.orEmpty())
                    e.printStackTrace()
                    res
                }

                // The reply is sent on the main dispatcher after the IO work finishes; on success
                // the uploaded data and the original path go into the result.
                mainScope.launch {
                    if (res.status == com.calvelia.nfresponder.apis.utils.resource.Resource.Status.SUCCESS) {
                        capturedData.setResult(res.data, true)
                        capturedData.sourceUri = origPath
                    } else {
                        capturedData.isSuccess == false
                    }

                    registrar.call(
                        "SaveReplyAction", capturedData
                    )
                }
            }
        }
    }

    /**
     * Accepts "cleanup" so execute reports it as handled, but does no work.
     */
    private inner class CleanupHandler(action: String, callbackContext: JsCallback2) : ActionHandler(action, callbackContext) {
        override fun onAction(arguments: JSONArray?) {}
    }

    /**
     * Unknown actions return false before any handler is built; each known action gets a fresh
     * handler whose handleAction receives the raw args.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: JsCallback2): Boolean {
        val handler = when (action) {
            "takePicture" -> TakePictureHandler(action, callbackContext)
            "savePicture" -> SavePictureHandler(action, callbackContext, args)
            "cleanup" -> CleanupHandler(action, callbackContext)
            else -> return false
        }
        handler.handleAction(action, args, callbackContext)
        return true
    }

    /**
     * Receives capture results from the registry. The first request datum must be a CaptureResult,
     * or the call ends in reject(0).
     */
    private inner class CameraReplyHandler : JsCallback {
        private var callbackContext: JsCallback2? = null

        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            val capturedData = requestData[0] as? CameraDriver.CaptureResult
            val path = capturedData?.resultUri
            val base64Image = capturedData?.data

            val retValObject = JSONObject()
            // Success wins over cancel. A cancelled capture still resolves, but with only an
            // "isCancel" key, so JS has to check for it; anything else rejects with code 0.
            if (capturedData != null && capturedData.isSuccess == true) {
                retValObject.put("id", capturedData.requestId)
                retValObject.put("path", path)
                retValObject.put("origPath", capturedData.sourceUri)
                retValObject.put("base64", base64Image)
                retValObject.put("isSuccess", capturedData.isSuccess)
                callbackContext?.resolve(retValObject)
            } else if (capturedData != null && capturedData.isCancelled == true) {
                retValObject.put("isCancel", capturedData.isCancelled)
                callbackContext?.resolve(retValObject)
            } else {
                callbackContext?.reject(0)
            }
        }

        fun setCallbackContext(callbackContext: JsCallback2): CameraReplyHandler {
            this.callbackContext = callbackContext
            return this
        }
    }

    private inner class SaveReplyHandler : JsCallback {
        private var callbackContext: JsCallback2? = null

        /**
         * Unlike the capture reply, there is no cancel case here: any result that is not
         * successful, including a missing one, rejects with 0.
         */
        override fun jsCallback(requestName: String, vararg requestData: Any?) {
            val capturedData = requestData[0] as? CameraDriver.CaptureResult
            val path = capturedData?.resultUri
            if (capturedData != null && capturedData.isSuccess == true) {
                val retValObject = JSONObject()
                retValObject.put("id", capturedData.requestId)
                retValObject.put("path", path)
                retValObject.put("origPath", capturedData.sourceUri)
                retValObject.put("isSuccess", capturedData.isSuccess)
                callbackContext?.resolve(retValObject)
            } else {
                callbackContext?.reject(0)
            }
        }

        fun setCallbackContext(callbackContext: JsCallback2): SaveReplyHandler {
            this.callbackContext = callbackContext
            return this
        }
    }

    /**
     * Positions of the values in the JS arguments array.
     */
    private enum class CamParam {
        quality,
        destinationType,
        sourceType,
        targetWidth,
        targetHeight,
        encodingType,
        mediaType,
        allowEdit,
        correctOrientation,
        saveToPhotoAlbum,
        popoverOptions,
        cameraDirection,
        urlPath,
        id,
        origPath
    }

    /**
     * Holder filled by TakePictureHandler and passed as the single datum of the "CaptureAction"
     * call; the zero defaults here are replaced by the optInt defaults on every read.
     */
    class CameraParameters {
        var quality = 0
        var destinationType = 0
        var sourceType = 0
        var targetWidth = 0
        var targetHeight = 0
        var encodingType = 0
        var mediaType = 0
        var allowEdit = false
        var correctOrientation = false
        var saveToPhotoAlbum = false
        var popoverOptions = 0
        var cameraDirection = 0
        var urlPath: String? = null
        var id: Long = 0
        var origPath: String? = null
    }

    class SaveParameters {
        var urlPath: String? = null
    }
}
