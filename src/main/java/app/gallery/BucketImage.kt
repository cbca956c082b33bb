package app.gallery

/**
 * One image of a media-store bucket (album): the bucket's id and display name and the image's
 * file path.
 */
data class BucketImage(
    val bucketId: String,
    val name: String?,
    val path: String,
)
