/*
 * Prepares photos taken for a dynamic form field and uploads them. handle starts a coroutine on
 * the IO dispatcher, and uploadCompressedImage then runs in order: compressImage (rotates the file
 * to match its EXIF orientation, then lowers JPEG quality until the file fits the allowed size),
 * createThumbnail, Base64 encoding, and the POST through UploadApi. The Retrofit client is built
 * lazily on one shared OkHttpClient. Back on the main dispatcher, completeSuccess writes the
 * returned URL into the FieldRecord and picks which status the CameraLauncher observes. The other
 * helpers derive sibling files by inserting a suffix such as "_thumb" or "_large" before the last
 * '.' of a path.
 */
package com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.camera.util.newPhotoUri
import app.form.fields.CameraLauncher
import app.net.ApiClient
import app.net.ServerUrlBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.calvelia.nfresponder.apis.features.dynamic.model.FieldRecord
import com.calvelia.nfresponder.apis.features.dynamic.presentation.fields.AbstractDynamicFieldView.Status
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.utils.resource.Resource
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ImageHelper {

    /**
     * A single client shared by every upload, with connect, read and write each limited to 30
     * seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Lazy, so Retrofit is built on the first upload. The base URL is read once at that moment and
     * kept for the object's lifetime.
     */
    private val apiLazy: Lazy<UploadApi> = lazy { createApi() }

    private fun createApi(): UploadApi {
        // Lenient Gson accepts slightly malformed JSON in the response body.
        val gsonBuilder = GsonBuilder().setLenient()
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
            .baseUrl(ServerUrlBuilder().buildPathString() + "/")
            .client(httpClient)
            .build()
            .create(UploadApi::class.java)
    }

    private val api: UploadApi by apiLazy

    data class UploadRequest(
        @SerializedName("FileExtension") val fileExtension: String,
        @SerializedName("Content") val content: String
    )

    data class UploadResponse(
        @SerializedName("FileUrl") val fileUrl: String
    )

    interface UploadApi {
        /**
         * Both {org} placeholders are filled from the one org path parameter.
         */
        @POST("Files/UploadBase64/json/{org}/{org}")
        suspend fun uploadJson(
            @Header("Authorization") jwtToken: String,
            @Path("org") org: Long,
            @Body uploadRequest: UploadRequest
        ): UploadResponse
    }

    private fun createFailStatus(fieldRecord: FieldRecord): MutableLiveData<Status> {
        return MutableLiveData(Status.Fail)
    }

    private fun createMandatoryStatus(fieldRecord: FieldRecord): MutableLiveData<Status> {
        return MutableLiveData(Status.Mandatory)
    }

    /**
     * Adapts the (FieldRecord) -> LiveData<Status> shape to a fixed Mandatory status and ignores
     * both records. toFailStatus does the same for Fail.
     */
    private fun toMandatoryStatus(record: FieldRecord, changed: FieldRecord): LiveData<Status> {
        return createMandatoryStatus(record)
    }

    private fun toFailStatus(record: FieldRecord, changed: FieldRecord): LiveData<Status> {
        return createFailStatus(record)
    }

    /**
     * Handles both outcomes of an upload. On success it stores the URL, and in every case it tells
     * the launcher which status mapping to observe.
     */
    private fun completeSuccess(
        changeAction: (FieldRecord) -> LiveData<Status>,
        cameraLauncher: CameraLauncher,
        fieldRecord: FieldRecord,
        response: Resource<String>
    ) {
        when (response.status) {
            Resource.Status.SUCCESS -> {
                val changed = response.data
                val thumbFile = if (changed.indexOf('?') == -1) {
                    appendSuffix(changed, "_large")
                } else {
                    val noParams = changed.substring(0, changed.indexOf('?'))
                    appendSuffix(noParams, "_large")
                }

                // value holds the "_large" variant, while the fieldValue LiveData gets the full
                // returned URL including its query.
                fieldRecord.value = thumbFile
                fieldRecord.fieldValue.value = changed
                // A field still missing a required value is shown as Mandatory instead of going
                // through the caller's change action.
                if (fieldRecord.isMissingRequired()) {
                    cameraLauncher.observeFieldStatus(fieldRecord) { changed ->
                        toMandatoryStatus(fieldRecord, changed)
                    }
                } else {
                    cameraLauncher.observeFieldStatus(fieldRecord, changeAction)
                }
            }
            else -> {
                // Each non-success status, not only ERROR, maps the field to Fail.
                cameraLauncher.observeFieldStatus(fieldRecord) { changed -> toFailStatus(fieldRecord, changed) }
            }
        }
    }

    /**
     * Every Throwable is caught, including HTTP and network errors, and turned into an error
     * Resource rather than thrown to the coroutine.
     */
    private suspend fun upload(base64Image: String): Resource<String> {
        return try {
            val response = api.uploadJson(
                ApiClient.authorizationHeader,
                ConfigurationStore.getInstance().orgId,
                UploadRequest("jpeg", base64Image),
            )
            Resource.success(response.fileUrl)
        } catch (e: Throwable) {
            // When the exception has no message, the fixed text is passed as the second argument.
            Resource.error(e.message, e.message ?: "Failed to upload Files/UploadBase64")
        }
    }

    suspend fun uploadCompressedImage(
        context: Context,
        uri: Uri,
        origUri: Uri?,
        isAlreadyCompressed: Boolean
    ): Resource<String> {
        // A null result from compressImage (unreadable or undecodable image) becomes an error
        // Resource without any network call. isAlreadyCompressed is passed as isSnapshot, so
        // already compressed images are sent byte for byte.
        return compressImage(context, uri, origUri, isAlreadyCompressed)?.let { bytes ->
            createThumbnail(uri)
            // Base64.DEFAULT inserts line breaks into the encoded text.
            val base64Image = Base64.encodeToString(bytes, Base64.DEFAULT)
            upload(base64Image)
        } ?: Resource.error("Failed to read image ${uri.path} bytes", "Failed to upload Files/UploadBase64")
    }

    /**
     * Both scopes reuse the view lifecycle's coroutine context, and with it its Job. Work in
     * either scope is cancelled when the owner is destroyed.
     */
    fun handle(onChangedAction: (FieldRecord) -> LiveData<Status>,
               resultLauncher: CameraLauncher,
               viewLifecycleOwner: LifecycleOwner,
               fieldRecord: FieldRecord,
               uri: Uri,
               origUri: Uri?,
               isAlreadyCompressed: Boolean = false) {

        val uploadScope = CoroutineScope(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.Main)
        CoroutineScope(viewLifecycleOwner.lifecycleScope.coroutineContext + Dispatchers.IO).launch {
            val response = uploadCompressedImage(resultLauncher.activity, uri, origUri, isAlreadyCompressed)

            // The status is set on the IO thread before switching to Main. Any status other than
            // ERROR counts as Success.
            fieldRecord.status = when (response.status) {
                Resource.Status.ERROR -> Status.Fail
                else -> Status.Success
            }

            uploadScope.launch {
                completeSuccess(onChangedAction, resultLauncher, fieldRecord, response)
            }
        }
    }

    /**
     * Save the source file to a new location as a jpeg.
     */
    fun saveJpeg(context: Context, sourceUri: Uri): Uri {
        // Decodes the whole source into memory and re-encodes it as JPEG at quality 100.
        val outputStream = ByteArrayOutputStream()

        val newFile = newPhotoUri(context)

        val sourceImage = context.contentResolver.openInputStream(sourceUri).use { BitmapFactory.decodeStream(it) }
        sourceImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)

         // The new URI's path is used as a file-system path, so newPhotoUri must give a URI whose
         // path is a writable file.
         FileOutputStream(newFile.path).use {
             it.write(outputStream.toByteArray())
             it.flush()
             it.close()
         }

        return newFile
    }

    /**
     * The first decode reads only the bounds. The image is then decoded with the smallest
     * power-of-two sample size at least the larger of width/400 and height/300.
     */
    fun createThumbnail(uri: Uri): String? {
        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(uri.path, bitmapOptions)
        val widthRatio = bitmapOptions.outWidth / 400
        val heightRatio = bitmapOptions.outHeight / 300
        // For 4000x3000, both ratios are 10 and the sample grows 1, 2, 4, 8, 16, giving about
        // 250x187. An image under 400x300 gives ratio 0 and sample 1.
        val ratio = max(widthRatio, heightRatio)

        bitmapOptions.inJustDecodeBounds = false

        var inSampleSize = 1
        while (inSampleSize < ratio) {
            inSampleSize *= 2
        }
        bitmapOptions.inSampleSize = inSampleSize
        val image = BitmapFactory.decodeFile(uri.path, bitmapOptions)
        val thumbImage = uri.path?.let { path ->
            val index = path.lastIndexOf('.')
            // For example, "/a/b.jpg" becomes "/a/b_thumb.jpg".
            path.substring(0, index) + "_thumb" + path.substring(index)
        } ?: uri.path
        FileOutputStream(thumbImage).use {
            // Thumbnails are written at JPEG quality 50, replacing any earlier thumbnail at that
            // path.
            image.compress(Bitmap.CompressFormat.JPEG, 50, it)
            it.flush()
            it.close()
        }
        image.recycle()

        return thumbImage
    }

    /**
     * EXIF is read through the content resolver when origUri differs from uri, and otherwise from
     * uri's file path. The method returns null if neither can be opened.
     */
    fun createRotatedThumbnail(context: Context, uri: Uri, origUri: Uri, isCamera: Boolean = true) : String? {
        val exif =
            (if (origUri != uri) context.contentResolver.openInputStream(origUri)?.use { ExifInterface(it) }
            else uri.path?.let { ExifInterface(it) }) ?: return null

        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )

        val bitmap = BitmapFactory.decodeFile(uri.path, BitmapFactory.Options())

        // Orientations other than 90, 180 and 270 degrees, including mirrored ones, keep the
        // bitmap unrotated.
        val rotatedImage = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotateBitmap(bitmap, 90)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotateBitmap(bitmap, 270)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotateBitmap(bitmap, 180)
            }
            else -> {
                bitmap
            }
        }

        val thumbBitmapOptions = BitmapFactory.Options()
        thumbBitmapOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(uri.path, thumbBitmapOptions)

        // Ratios come from the unrotated file bounds. A 4032x3024 image tagged ROTATE_90 gives
        // sample 16 and a 189x252 thumbnail after rotation.
        val thumbWidthRatio = thumbBitmapOptions.outWidth / 400
        val thumbHeightRatio = thumbBitmapOptions.outHeight / 300
        val thumbRatio = max(thumbWidthRatio, thumbHeightRatio)
        thumbBitmapOptions.inJustDecodeBounds = false

        var thumbSampleSize = 1

        while (thumbSampleSize < thumbRatio) {
            thumbSampleSize *= 2
        }

        thumbBitmapOptions.inSampleSize = thumbSampleSize

        val thumbImage = uri.path?.let { path ->
            val index = path.lastIndexOf('.')
            path.substring(0, index) + "_thumb" + path.substring(index)
        } ?: uri.path
        // The thumbnail is produced by scaling the full decoded bitmap, so the whole image must
        // fit in memory.
        val thumbBitmap = Bitmap.createScaledBitmap(
            rotatedImage,
            rotatedImage.width / thumbSampleSize,
            rotatedImage.height / thumbSampleSize,
            true
        )
        FileOutputStream(thumbImage).use {
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 50, it)
            it.flush()
            it.close()
        }

        // The identity check avoids recycling the same bitmap twice when scaling returns its
        // source unchanged.
        if (thumbBitmap !== rotatedImage) thumbBitmap.recycle()
        rotatedImage.recycle()

        return thumbImage
    }


    /**
     * Deletes the image file for the source uri and its thumbnail file.
     */
    fun deleteImageFiles(imagePath: String?) {
        // A null path is a no-op. Both the image and its "_thumb" sibling are deleted, and the
        // results of delete are ignored.
        if (imagePath != null) {
            File(Uri.parse(imagePath).path).delete()
            File(Uri.parse(appendSuffix(imagePath)).path).delete()
        }
    }

    /**
     * The path is parsed as a URI and opened through the content resolver, then re-encoded in
     * memory at JPEG quality 100.
     */
    fun compressToBytes(context: Context, path: String): ByteArray {
        val outputStream = ByteArrayOutputStream()

        val sourceImage = context.contentResolver.openInputStream(Uri.parse(path)).use { BitmapFactory.decodeStream(it) }
        sourceImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
         return outputStream.toByteArray()
    }

    /**
     * The buffer is sized from the file length cast to Int. An IOException while opening or
     * reading returns null.
     */
    fun readFileBytes(context: Context, path: String): ByteArray? {
        val file = File(path)
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        try {
            val buf = BufferedInputStream(
                FileInputStream(file)
            )
            buf.read(bytes, 0, bytes.size)
            buf.close()
        } catch(e: IOException) {
            return null
        }

        return bytes
    }

    /**
     * Inserts the suffix before the last '.', so "/x/img.jpg" with the default gives
     * "/x/img_thumb.jpg".
     */
    fun appendSuffix(imagePath: String, extension: String = "_thumb"): String {
        val index = imagePath.lastIndexOf('.')
        return imagePath.substring(0, index) + extension + imagePath.substring(index)
    }

    /**
     * Overwrites the file at uri.path with a rotated copy at quality 100, but only for 90, 180 or
     * 270 degree EXIF orientations. Otherwise the file is untouched.
     */
    fun fixOrientation(context: Context, uri: Uri, origUri: Uri?) {
        // EXIF is read from the file itself when origUri is null or the same as uri, and otherwise
        // from origUri through the content resolver.
        val exif =
            if(origUri == null || origUri == uri) uri.path?.let { ExifInterface(it) }
            else context.contentResolver.openInputStream(origUri)?.use { ExifInterface(it) }

        val orientation = exif?.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        ) ?: ExifInterface.ORIENTATION_UNDEFINED

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotateBitmap(BitmapFactory.decodeFile(uri.path, BitmapFactory.Options()), 90)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotateBitmap(BitmapFactory.decodeFile(uri.path, BitmapFactory.Options()), 270)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotateBitmap(BitmapFactory.decodeFile(uri.path, BitmapFactory.Options()), 180)
            }
            else -> null
        }?.let {
            FileOutputStream(uri.path).use { fileOut ->
                it.compress(Bitmap.CompressFormat.JPEG, 100, fileOut)
                fileOut.flush()
                fileOut.close()
            }
        }
    }

    /**
     * Returns a new filtered bitmap, with width and height swapped for 90 and 270 degrees. The
     * source is not recycled here.
     */
    fun rotateBitmap(source: Bitmap, angle: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Snapshots are returned as raw bytes. Other images have their orientation fixed first, and
     * only files over imageAllowedMaxSize are re-encoded.
     */
    private fun compressImage(
        context: Context,
        uri: Uri,
        origUri: Uri?,
        isSnapshot: Boolean = false,
        suffix: String? = null,
        imageAllowedMaxSize: Int = PermissionProfileResolver.imageUploadResolution.maxSize,
        qualityBy: Int = 5,
    ): ByteArray? {
        if (isSnapshot) {
            return context.contentResolver.openInputStream(uri)?.let {
                    it.buffered().use { stream ->
                        stream.readBytes()
                    }
                }
        }
        fixOrientation(context, uri, origUri)
        val file = File(uri.path)

        return if (file.length() > imageAllowedMaxSize) {
            // Lower the JPEG quality step by step, starting at 100, until the output fits under the size limit
            var compressQuality = qualityBy + 100

            val fileOutputStream = ByteArrayOutputStream()
            // Starting streamLength at the limit forces at least one pass.
            var streamLength = imageAllowedMaxSize
            while (streamLength >= imageAllowedMaxSize && compressQuality > qualityBy) {
                // Closing a ByteArrayOutputStream has no effect, so the same buffer is reset and
                // reused on each pass.
                fileOutputStream.use {
                    it.flush()
                    it.reset()
                }
                compressQuality -= qualityBy

                // The bitmap is decoded again from the file on every pass. A failed decode is
                // logged to Crashlytics and makes the whole method return null.
                val bmp = (BitmapFactory.decodeFile(uri.path, BitmapFactory.Options()) ?: run {
                    val errorMessage = "Error: compressImageDownTo(): bitmap is empty! - ${PermissionProfileResolver.imageUploadResolution}): uri.path = ${uri.path}, length = ${file.length()})"

                    FirebaseCrashlytics.getInstance().run {
                        log("ImageHelper: $errorMessage")
                        recordException(Exception("ImageHelper: $errorMessage"))
                    }
                    return null
                })

                bmp.compress(Bitmap.CompressFormat.JPEG, compressQuality, fileOutputStream)
                streamLength = fileOutputStream.toByteArray().size
                bmp.recycle()
            }

            // These are the bytes of the last pass, which can still exceed the limit if the
            // quality floor was reached first.
            val bmpByte = fileOutputStream.toByteArray()

            // The result overwrites the source file, or goes to a suffixed sibling when suffix is
            // given. The default suffix is null.
            uri.path?.let { path ->
                val fileName =
                    if (suffix != null) {
                        val index = path.lastIndexOf('.')
                        path.substring(0, index) + suffix + path.substring(index)
                    } else path

                FileOutputStream(fileName).use {
                    it.write(bmpByte)
                    it.flush()
                    it.close()
                }
            }
            bmpByte
        } else {
            // Files within the limit are read back unchanged, apart from any orientation fix
            // already applied.
            context.contentResolver.openInputStream(uri)?.let {
                    it.buffered().use { stream ->
                        stream.readBytes()
                    }
                }
        }
    }
}
