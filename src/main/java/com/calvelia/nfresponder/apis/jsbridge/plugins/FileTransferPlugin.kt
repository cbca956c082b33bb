/*
 * Exposes a single bridge action, "upload", which hands a file upload to a background job and
 * answers JavaScript through the callback. execute builds an UploadFileHandler for each call. The
 * handler reads positional arguments from the JSON array, calls keepContext, and then submits the
 * upload to JobManager. When the job ends, it resolves with the response body or rejects with one
 * generic message.
 */
package com.calvelia.nfresponder.apis.jsbridge.plugins

import android.app.Activity
import app.jsbridge.JsCallback2
import app.jsbridge.Plugin
import com.calvelia.nfresponder.apis.jsbridge.plugins.cordova_ish.CordovaishFileTransfer
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import org.json.JSONArray
import app.net.ApiResponse

class FileTransferPlugin : Plugin {

    constructor(activity: Activity) : super(activity)

    override fun execute(
        action: String,
        args: JSONArray,
        callbackContext: JsCallback2
    ): Boolean {
        // Returns true as soon as the job is queued, before the upload ends; any other action name
        // returns false.
        return if (action == "upload") {
            UploadFileHandler(action, callbackContext).handleAction(action, args, callbackContext)

            true
        } else false
    }

    private class UploadFileHandler(action: String, callbackContext: JsCallback2) :
        ActionHandler(action, callbackContext) {


        /**
         * The ordinal of each constant is the argument index it reads, e.g. httpMethod is index 4
         * and headers is index 8, so reordering these constants changes which argument is read.
         */
        private enum class BridgeParams {
            fileUri, uploadUri, fileKey, fileName, httpMethod, mimeType, params, chunkedMode, headers
        }

        override fun onAction(arguments: JSONArray?) {
            // With a null array, nothing is queued and the callback is never resolved or rejected.
            arguments ?: return

            val fileUri = arguments.optString(BridgeParams.fileUri.ordinal)
            val uploadUri = arguments.optString(BridgeParams.uploadUri.ordinal)
            val fileName = arguments.optString(BridgeParams.fileName.ordinal)
            val httpMethod = arguments.optString(BridgeParams.httpMethod.ordinal)
            val params = arguments.optJSONObject(BridgeParams.params.ordinal)
            val mimeType = arguments.optString(BridgeParams.mimeType.ordinal)
            val headers = arguments.optJSONObject(BridgeParams.headers.ordinal)

            // Runs on the calling thread, before the job is submitted.
            this.keepContext()

            JobManager.submit {
                try {

                    // Argument order follows RequestParams: null first, then name, MIME type,
                    // extra params, two false flags, headers and method.
                    val response: ApiResponse =
                        CordovaishFileTransfer()
                            .uploadFile(fileUri, uploadUri, CordovaishFileTransfer.RequestParams(null,
                                fileName, mimeType, params,
                                false, false,
                                headers, httpMethod)
                        )

                    if (response.isSuccessful)
                        // A successful response with null data resolves with an empty string.
                        this.callbackContext.resolve(response.data ?: "")
                    else
                        this.callbackContext.reject("Upload fails")

                } catch (_: Exception) {
                    // Any exception gets the same rejection message as an unsuccessful response,
                    // so JavaScript cannot tell the two apart.
                    this.callbackContext.reject("Upload fails")
                }
            }

        }

    }
}
