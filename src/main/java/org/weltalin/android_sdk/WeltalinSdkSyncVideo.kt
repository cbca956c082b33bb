/*
 * Uploads one recorded video session to S3: the metadata file first, then each image frame under
 * an imgs/ prefix. Progress goes through the SDK's onVideoUploadStatus, where status 1 carries
 * bytes sent so far against totalLen and status 2, with -1 for both counts, marks completion.
 */
package org.weltalin.android_sdk

import aws.sdk.kotlin.services.s3.S3Client
import aws.smithy.kotlin.runtime.content.asByteStream

import aws.sdk.kotlin.services.s3.model.PutObjectRequest

import java.io.File

import kotlin.jvm.internal.Ref

import org.weltalin.android_sdk.aws.S3
import org.weltalin.android_sdk.db.VideoUpload

suspend fun syncVideoUploads(client: S3Client,
                             uploadPos: Ref.LongRef, metafile: File, sdk: WeltalinSdk,
                             totalLen: Long, uploadInfo: VideoUpload, imgs:  List<File>,
                             s3conf: S3.EnvConf): Unit {
    val metaPut = PutObjectRequest { // PutObjectRequest.Builder
        bucket = s3conf.telemetryBucket
        key = "${uploadInfo.deviceId}/${uploadInfo.token}/video.meta"
        body = metafile.asByteStream()
    }
    client.putObject(metaPut)
    // uploadPos only grows. For example, a 2,000-byte metadata file makes the first report 2000 of
    // totalLen.
    uploadPos.element += metafile.length()
    sdk.onVideoUploadStatus?.invoke(1, uploadPos.element, totalLen, uploadInfo.token)

    imgs.forEach { frame ->
        val r = PutObjectRequest {
            bucket = s3conf.telemetryBucket
            key = "${uploadInfo.deviceId}/${uploadInfo.token}/imgs/${frame.name}"
            body = frame.asByteStream()
        }

        client.putObject(r)
        uploadPos.element += frame.length()
        // After its put, a frame is renamed to name.uploaded.ext, so syncVideo's filter skips it
        // if the upload is retried.
        frame.renameTo(File(frame.parent, frame.nameWithoutExtension + ".uploaded." + frame.extension))
        sdk.onVideoUploadStatus?.invoke(1, uploadPos.element, totalLen, uploadInfo.token)
    }

    sdk.onVideoUploadStatus?.invoke(2, -1, -1, uploadInfo.token)
}
