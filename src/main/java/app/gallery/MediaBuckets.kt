/*
 * Reads image rows from the external MediaStore images collection and maps them to BucketImage
 * values holding the bucket id, the bucket display name and the DATA column. listBuckets queries
 * every image and collapses the rows to one value per bucket. listImagesInBucket filters the query
 * to one bucket id and keeps every matching row. The two functions share no state, and each
 * returns an empty list when the resolver returns no cursor.
 */
package app.gallery

import android.content.Context
import android.provider.MediaStore

object MediaBuckets {
    fun listBuckets(context: Context): List<BucketImage> {
        val media = ArrayList<BucketImage>()

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA
        )

        // No selection and no sort order are passed, so the provider's own row order decides which
        // image ends up representing each bucket.
        val cursor = context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            null
        )

        // A null cursor skips this block and the empty list is returned; use closes the cursor
        // even when a column lookup throws.
        cursor?.use {
            val bucketIdIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val bucketImageIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

            // Map to avoid duplicates: one entry per bucket
            val bucketMap = mutableMapOf<String, BucketImage>()
            while (it.moveToNext()) {
                val bucketId = it.getString(bucketIdIndex)
                val album = it.getString(bucketNameIndex)
                val image = it.getString(bucketImageIndex)
                val media = BucketImage(bucketId, album, image)
                // Later rows overwrite earlier ones for the same id, so rows (b1, img1), (b1,
                // img2), (b2, img3) give two entries, with b1 keeping img2.
                bucketMap[bucketId] = media
            }

            media.addAll(bucketMap.values)
        }

        return media
    }

    fun listImagesInBucket(context: Context, bucketId: String): List<BucketImage> {
        val media = ArrayList<BucketImage>()

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA
        )

        // Return only images from the given bucket
        val selection = "${MediaStore.Images.Media.BUCKET_ID} = ?"
        // The id is bound as an argument rather than spliced into the selection string, so its
        // characters are never parsed as SQL.
        val selectionArgs = arrayOf(bucketId)

        val cursor = context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            null
        )

        cursor?.use {
            val bucketIdIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
            val bucketNameIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val bucketImageIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)

            while (it.moveToNext()) {
                val bucketId = it.getString(bucketIdIndex)
                val album = it.getString(bucketNameIndex)
                val image = it.getString(bucketImageIndex)
                val bucketImage = BucketImage(bucketId, album, image)
                media.add(bucketImage)
            }
        }

        return media
    }
}
