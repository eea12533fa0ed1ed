/*
 * Describes the rows a media query yields and the two ways a caller narrows them: a filter chosen
 * before the query, by media kind or by a list of exact MIME types, and a predicate run on each
 * loaded item.
 */
package app.model

import android.net.Uri

/** One image or video of the device's media store. */
data class MediaItem(
    val id: Long,
    val folderId: String,
    val folderName: String,
    val uri: Uri,
    val filePath: String,
    val displayName: String,
    val mimeType: String
)

/** Which media a query selects. */
sealed class MediaFilter {
    object Images : MediaFilter()
    object Videos : MediaFilter()
    object ImagesAndVideos : MediaFilter()
    data class MimeTypes(val types: List<String>) : MediaFilter()
}

/** Answers true for an item that is to be left out. */
fun interface ItemPredicate {
    fun accept(item: MediaItem): Boolean
}
