/*
 * Tests MediaRepository against a provider registered under the media authority, to which
 * Robolectric routes MediaStore URIs. The provider keeps one in-memory SQLite table and hands each
 * query's projection, selection, arguments and sort order straight to it, so the repository's own
 * SQL runs as written. The tests add rows whose files may or may not exist, then check filters,
 * newest-first order, the dropping of rows with a missing file, the predicate, lookup by URI,
 * insertion and deletion.
 */
package app.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import app.model.ItemPredicate
import app.model.MediaFilter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Stands in for the host's media store: one table of files, queried with the caller's own selection. */
class TestMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives a database kept in memory, and store() registers a new provider for
        // every test, so each test starts with an empty table.
        db = SQLiteDatabase.create(null)
        db.execSQL("create table files (_id integer primary key, _data text, _size integer, _display_name text, mime_type text, " +
            "bucket_id text, bucket_display_name text, media_type integer, date_modified integer, relative_path text)")
        return true
    }

    /**
     * The URI is ignored, so queries on the files, images or video URIs all read the same table.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("files", projection, selection, args, null, null, sort)

    /**
     * Answers the URI it was given with the new row id appended, which is the form
     * imagesAreInsertedAndDeleted checks for an Images URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("files", null, values))

    /**
     * Deletes only by the id at the end of the URI; the selection and its arguments are ignored.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        db.delete("files", "_id = ?", arrayOf(ContentUris.parseId(uri).toString()))

    /**
     * Updates change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class MediaRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The generic files URI of the external volume, through which the rows are added and their
     * URIs formed.
     */
    private val files = MediaStore.Files.getContentUri("external")

    /**
     * Every row lands in bucket b1 named Camera; with onDisk false the row records a path whose
     * file is never written, which the repository leaves out.
     */
    private fun add(name: String, mime: String, type: Int, modified: Long, onDisk: Boolean = true): Uri {
        val file = File(context.filesDir, name)
        if (onDisk) file.writeText("media")
        return context.contentResolver.insert(files, ContentValues().apply {
            put("_data", file.path); put("_size", 5); put("_display_name", name); put("mime_type", mime)
            put("bucket_id", "b1"); put("bucket_display_name", "Camera"); put("media_type", type); put("date_modified", modified)
        })!!
    }

    private fun names(filter: MediaFilter, predicate: ItemPredicate? = null) =
        runBlocking { MediaRepository.loadItems(context, filter, predicate) }.map { it.displayName }

    @Before
    fun store() {
        Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
    }

    @Test
    fun itemsOfTheFilterNewestFirstWithoutMissingFiles() {
        // The modification times 3, 1, 2 and 4 differ from the insertion order, so a newest-first
        // result cannot come from row order by chance.
        val a = add("a.png", "image/png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 3)
        add("b.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1)
        add("v.mp4", "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 2)
        add("gone.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 4, onDisk = false)
        // a.png (3) comes before b.jpg (1); gone.jpg would lead with 4 but has no file, and v.mp4
        // is a video.
        assertEquals(listOf("a.png", "b.jpg"), names(MediaFilter.Images))
        // The predicate answers true for b.jpg, so that item is left out and a.png remains.
        assertEquals(listOf("a.png"), names(MediaFilter.Images) { it.mimeType == "image/jpeg" })
        assertEquals(listOf("v.mp4"), names(MediaFilter.Videos))
        // With both kinds the order rests on time alone: 3, 2, 1.
        assertEquals(listOf("a.png", "v.mp4", "b.jpg"), names(MediaFilter.ImagesAndVideos))
        // image/gif matches no row and gone.jpg has no file, so b.jpg is the only match.
        assertEquals(listOf("b.jpg"), names(MediaFilter.MimeTypes(listOf("image/jpeg", "image/gif"))))

        val item = runBlocking { MediaRepository.findItem(context, a) }!!
        assertEquals(ContentUris.parseId(a), item.id)
        assertEquals("b1", item.folderId)
        assertEquals("Camera", item.folderName)
        assertEquals(File(context.filesDir, "a.png").path, item.filePath)
        // The item's uri is the files URI with its id appended, the same form insert answered for
        // a.
        assertEquals(ContentUris.withAppendedId(files, item.id), item.uri)
    }

    @Test
    fun imagesAreInsertedAndDeleted() = runBlocking {
        val inserted = MediaRepository.insertImage(context, "new.jpg", "image/jpeg", "Pictures/")!!
        // The new row's URI is the Images URI of the external volume followed by its id.
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), Uri.parse(inserted.toString().substringBeforeLast('/')))
        val shot = add("shot.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 5)
        assertEquals("shot.jpg", MediaRepository.findItem(context, shot)!!.displayName)
        MediaRepository.deleteImage(context, shot)
        assertNull(MediaRepository.findItem(context, shot))
        // the inserted row has no file yet, so it is no item
        assertNull(MediaRepository.findItem(context, inserted))
    }
}
