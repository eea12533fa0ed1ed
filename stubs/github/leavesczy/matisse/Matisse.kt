// Stand-in for Matisse, a media picker that is not served: the capture goes through the system's
// camera into a FileProvider file, and the pick (Android 12 and below) through the system's image
// picker; each answers with app.model.MediaItem.
package github.leavesczy.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import app.model.MediaFilter
import app.model.MediaItem
import java.io.File

class CoilImageEngine

class FileProviderCaptureStrategy(val authority: String)

class MatisseCapture(val captureStrategy: FileProviderCaptureStrategy)

class Matisse(val maxSelectable: Int, val imageEngine: CoilImageEngine, val fastSelect: Boolean, val mediaFilter: MediaFilter)

/** Answers the captured picture, or null when the camera gave none. */
class MatisseCaptureContract : ActivityResultContract<MatisseCapture, MediaItem?>() {
    private var file: File? = null

    override fun createIntent(context: Context, input: MatisseCapture): Intent {
        val target = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_${System.currentTimeMillis()}.jpg")
        file = target
        val uri = FileProvider.getUriForFile(context, input.captureStrategy.authority, target)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): MediaItem? {
        val target = file ?: return null
        if (resultCode != Activity.RESULT_OK || !target.exists()) return null
        return MediaItem(0, "", "", Uri.fromFile(target), target.absolutePath, target.name, "image/jpeg")
    }
}

/** Answers the picked image as a one-item list, or null when none was picked. */
class MatisseContract : ActivityResultContract<Matisse, List<MediaItem>?>() {
    /**
     * Matisse opens its own grid, where up to maxSelectable items matching mediaFilter can be
     * chosen; this stub ignores the whole input and lets the system picker return a single image.
     */
    override fun createIntent(context: Context, input: Matisse): Intent =
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

    override fun parseResult(resultCode: Int, intent: Intent?): List<MediaItem>? {
        val uri = intent?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return null
        return listOf(MediaItem(0, "", "", uri, uri.path ?: "", uri.lastPathSegment ?: "", "image/*"))
    }
}
