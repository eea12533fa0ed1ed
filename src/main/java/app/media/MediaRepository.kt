/*
 * Reads, inserts and deletes MediaStore entries, always on the IO dispatcher. loadItems and
 * findItem each turn their input into a SQL selection string and pass it to queryItems. queryItems
 * walks the cursor, drops rows whose file is missing or empty on disk, and builds MediaItem
 * values. insertImage and deleteImage call the ContentResolver directly. Failures are printed and
 * swallowed rather than thrown, so callers see null, an empty or partial list, or nothing.
 */
package app.media

import app.model.ItemPredicate
import app.model.MediaFilter
import app.model.MediaItem
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object MediaRepository {

    /**
     * Values are written into the string literally, so no selection arguments are needed. For
     * example, MimeTypes ["image/png", "image/gif"] becomes mime_type in
     * ('image/png','image/gif').
     */
    private fun buildSelection(filter: MediaFilter): String {
        // The media type column and the MIME prefix must both match, so a row tagged as an image
        // but carrying a non-image MIME type is left out.
        val isImage = "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} and ${MediaStore.Files.FileColumns.MIME_TYPE} like 'image/%'"
        val isVideo = "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO} and ${MediaStore.Files.FileColumns.MIME_TYPE} like 'video/%'"
        
        return when (filter) {
            is MediaFilter.Images -> isImage
            MediaFilter.Videos -> isVideo
            is MediaFilter.ImagesAndVideos -> "$isImage or $isVideo"
            is MediaFilter.MimeTypes -> {
                filter.types.joinToString(",", "${MediaStore.Files.FileColumns.MIME_TYPE} in (", ")") { "'$it'" }
            }
        }
    }

    /**
     * Returns null only when the resolver gives no cursor. If an exception is thrown, the scan
     * stops and the rows read so far are returned.
     */
    private suspend fun queryItems(
        context: Context,
        selection: String,
        selectionArgs: Array<String>?,
        filter: ((MediaItem) -> Boolean)?
    ): List<MediaItem>? = withContext(Dispatchers.IO) {
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME
        )

        val collection = MediaStore.Files.getContentUri("external")
        // The most recently modified items come first, and the filtering below keeps that order.
        val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        val itemsList = mutableListOf<MediaItem>()

        try {
            context.contentResolver.query(
                collection, projection, selection, selectionArgs, sortOrder
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Long.MAX_VALUE marks a row with no usable id, and the check below skips such
                    // rows.
                    val id = cursor.getLong("_id", Long.MAX_VALUE)
                    val dataPath = cursor.getString("_data", "")
                    val size = cursor.getLong("_size", 0L)

                    // Basic file validation
                    if (id == Long.MAX_VALUE || dataPath.isBlank() || size <= 0) continue
                    // The row must also point at an existing regular file, so index entries for
                    // files no longer on disk are dropped.
                    val file = File(dataPath)
                    if (!file.exists() || !file.isFile) continue

                    val name = cursor.getString("_display_name", "")
                    val mime = cursor.getString("mime_type", "")
                    val bucketId = cursor.getString("bucket_id", "")
                    val bucketName = cursor.getString("bucket_display_name", "")

                    // The item URI is built on the same Files collection the query used, so id 42
                    // gives that collection's URI with 42 appended.
                    val uri = ContentUris.withAppendedId(collection, id)
                    val item = MediaItem(
                        id = id,
                        folderId = bucketId,
                        folderName = bucketName,
                        uri = uri,
                        filePath = dataPath,
                        displayName = name,
                        mimeType = mime
                    )

                    // Items the filter accepts are left out
                    if (filter == null || !filter(item)) {
                        itemsList += item
                    }
                }
            } ?: return@withContext null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        itemsList
    }

    suspend fun loadItems(
        context: Context,
        filter: MediaFilter,
        customFilter: ItemPredicate?
    ): List<MediaItem> = withContext(Dispatchers.IO) {
        val selection = buildSelection(filter)
        // With no custom predicate the lambda returns false for every item, so nothing is
        // excluded. A null result from queryItems becomes an empty list.
        queryItems(context, selection, null) { customFilter?.accept(it) ?: false } ?: emptyList()
    }

    /**
     * Creates a new image row and returns its content URI, or null when the insert throws or the
     * resolver returns no URI.
     */
    suspend fun insertImage(
        context: Context,
        displayName: String,
        mime: String,
        relativePath: String
    ): Uri? = withContext(Dispatchers.IO) {
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName)
                put(MediaStore.Images.ImageColumns.MIME_TYPE, mime)
                // The relative_path column exists from Android Q on; older releases use the default
                // folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put("relative_path", relativePath)
            }
            
            // In Android Q+, get URI depending on version
            val collectionUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            context.contentResolver.insert(collectionUri, values)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    suspend fun deleteImage(context: Context, uri: Uri) {
        withContext(Dispatchers.IO) {
            try {
                // The count of deleted rows is ignored and errors are only printed, so the caller
                // cannot tell whether anything was removed.
                context.contentResolver.delete(uri, null, null)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The id is read from the URI's last path segment. The same file checks as loadItems apply,
     * and any outcome other than exactly one surviving row gives null.
     */
    suspend fun findItem(context: Context, uri: Uri): MediaItem? = withContext(Dispatchers.IO) {
        val id = android.content.ContentUris.parseId(uri)
        val selection = "${MediaStore.Files.FileColumns._ID} = $id"
        val results = queryItems(context, selection, null, null)
        if (!results.isNullOrEmpty() && results.size == 1) results[0] else null
    }
}
