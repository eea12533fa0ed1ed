/*
 * Runs a one-shot pick-and-crop flow for a single image and reports the result to Lua. init
 * registers the result launchers, reads the crop size, avatar flag, className and Source from the
 * intent extras, then opens the camera or the gallery picker. A picked image is passed to
 * cropImage on a background executor, which opens UCrop and has it write into a new file.
 * onCropResult sends a SHOWPICKERRESULT JSON event after a confirmed crop, or reopens the same
 * source otherwise; onDestroy unregisters the launchers.
 */
package com.zalrinex.rmpcs.debug

import app.model.MediaFilter
import app.model.MediaItem

import github.leavesczy.matisse.CoilImageEngine
import github.leavesczy.matisse.FileProviderCaptureStrategy
import github.leavesczy.matisse.Matisse
import github.leavesczy.matisse.MatisseCapture
import github.leavesczy.matisse.MatisseCaptureContract
import github.leavesczy.matisse.MatisseContract

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import androidx.core.content.FileProvider

import com.zalrinex.base.BaseActivity
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity

import com.alibaba.fastjson.JSON

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors

class Gallery: BaseActivity() {
    private var cameraLauncher: ActivityResultLauncher<MatisseCapture>? = null
    private var cropLauncher: ActivityResultLauncher<Intent>? = null
    private var legacyGalleryLauncher: ActivityResultLauncher<Matisse>? = null
    private var photoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    enum class Source {
        CAMERA,
        GALLERY
    }
    /**
     * When true, UCrop shows a circular dimmed overlay and hides the crop frame and grid.
     */
    private var isAvatar = false
    /**
     * Chooses which picker dispatchSource opens; null makes it finish instead.
     */
    private var source: Source? = null

    /**
     * Set only by the camera and photo-picker results; deleted in onCropResult and in onDestroy.
     */
    private var sourceFile: File? = null // 裁剪前的原文件
    /**
     * Receives UCrop's output; its absolute path is reported as filePath on success.
     */
    private var cropFile: File? = null
    /**
     * Defaults apply when the intent has no extras. With 200 by 200, UCrop is fixed to a 1:1
     * ratio; -1 in either dimension leaves the ratio free.
     */
    private var width = 200
    private var height = 200
    private var className: String? =  null

    /**
     * The authority must match a FileProvider declared as packageName plus ".fileprovider", the
     * same authority launchCameraCapture uses.
     */
    private fun getFileUri(file: File) = FileProvider.getUriForFile(this, packageName + ".fileprovider", file)

    private fun createCropPath(): String {
        val fileName = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US)
            .format(Date())
        // Yields a path in the app's external Pictures directory named CROP_ plus a millisecond
        // timestamp plus .jpg, so repeated crops get distinct files.
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString().plus("/CROP_$fileName.jpg")
    }

    private fun onCameraResult(item: MediaItem?) {
        val mediaUri = item?.uri
        if (mediaUri != null) {
            sourceFile = File(mediaUri.path!!)
            cropInBackground(mediaUri)
        } else {
            // A cancelled capture closes the activity without sending any event.
            finish()
        }

    }

    private fun onGalleryResult(uri: Uri?) {
        if (uri != null) {
            sourceFile= File(uri.path!!)
            cropInBackground(uri)
        } else {
            finish()
        }
    }

    private fun onLegacyGalleryResult(list: List<MediaItem?>?) {
        // Only the first item is used; a null or empty list closes the activity without an event.
        if (list.isNullOrEmpty()
        ) {
            finish()
            return
        }
        val mediaUri = list[0]!!.uri
        cropInBackground(mediaUri)

    }
    private fun onCropResult(result: ActivityResult?) {
        try {
            // The source file is removed before the result code is checked, so it is gone whether
            // or not the crop was confirmed.
            if (sourceFile != null && sourceFile!!.exists()) {
                sourceFile!!.delete()
            }
            if (result != null && result.resultCode == RESULT_OK) {
                val data = result.data
                val resultUri = UCrop.getOutput(data!!)
                val map = HashMap<String, Any>()
                // The caller's className is echoed back so the Lua side can route the result.
                map["className"] = className!!
                if (resultUri != null) {
                    map["success"] = true
                    map["filePath"] = cropFile!!.absolutePath
                } else {
                    map["success"] = false
                }
                // Sends a payload such as
                // {"className":"X","success":true,"filePath":"/…/CROP_….jpg"}.
                AppUtils.sendEventToLua("SHOWPICKERRESULT", JSON.toJSONString(map))
                finish()
            } else {
                // A crop that was not confirmed reopens the same picker, so the flow repeats until
                // a crop succeeds or the picker itself is cancelled.
                dispatchSource()
            }
        } catch (e: java.lang.Exception) {
            // Any failure while building the result is logged and closes the activity.
            AppUtils.logException(e)
            finish()
        }

    }

    private fun dispatchSource() {
        when (source){
            Source.CAMERA ->launchCameraCapture()
            Source.GALLERY ->launchGalleryPicker()
            null -> finish()
        }
    }


    private fun cropImage(sourceUri: Uri) {
        try {
            cropFile = File(createCropPath())
            val uCropOptions = UCrop.Options()
            uCropOptions.setCompressionQuality(100)
            uCropOptions.setHideBottomControls(true)
            // Scale, rotate and all gestures are enabled on every tab.
            uCropOptions.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL)
            uCropOptions.setFreeStyleCropEnabled(true)
            uCropOptions.setCircleDimmedLayer(isAvatar)
            uCropOptions.setShowCropFrame(!isAvatar)
            uCropOptions.setShowCropGrid(!isAvatar)
            // The ratio is applied only when neither dimension is -1.
            if (width != -1 && height != -1) {
                uCropOptions.withAspectRatio(width.toFloat(), height.toFloat())
            }
            val uCropIntent = UCrop.of(sourceUri, getFileUri(cropFile!!))
                .withOptions(uCropOptions)
                .getIntent(this)
            // These grants let UCrop read the source Uri and write to the FileProvider Uri of
            // cropFile.
            uCropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uCropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            cropLauncher?.launch(uCropIntent)
        } catch (e: java.lang.Exception) {
            AppUtils.logException(e)
            finish()
        }
    }

    private fun cropInBackground(sourceUri: Uri) {
        // Creates a single-thread executor for each call; shutdown lets it finish the one
        // submitted cropImage task and then end.
        Executors.newSingleThreadExecutor().apply { submit { cropImage(sourceUri) }; shutdown() }
    }



    /**
     * Runs on the executor started in init.
     */
    private fun runSourceAction() {
        dispatchSource()
    }



    /**
     * The launchers are registered before any launch. Android 13 and later use the system photo
     * picker; earlier versions use the Matisse picker.
     */
    private fun registerLaunchers() {
        cameraLauncher = registerForActivityResult(MatisseCaptureContract(), this::onCameraResult)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            photoPickerLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { onGalleryResult(it) }
        } else {
            legacyGalleryLauncher = registerForActivityResult(
                MatisseContract()
            ) { onLegacyGalleryResult(it) }
        }
        cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onCropResult)
    }

    private fun launchCameraCapture() {
        val captureStrategy = FileProviderCaptureStrategy("$packageName.fileprovider")
        val request = MatisseCapture(captureStrategy)
        cameraLauncher?.launch(request)
    }

    private fun launchGalleryPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            photoPickerLauncher?.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly
                )
            )
        } else {
            val imageEngine = CoilImageEngine()
            val filter = MediaFilter.Images
            // Requests one image with Coil loading thumbnails and an images-only filter.
            val request = Matisse(1, imageEngine, true, filter)
            legacyGalleryLauncher?.launch(request)
        }
    }



    /**
     * registerLaunchers runs before the extras are read. The first picker is opened from a
     * background executor so that init returns first.
     */
    override fun init() {

        registerLaunchers()
        val bundle = intent.extras
        bundle?.apply {
            width = getInt("width")
            height = getInt("height")
            isAvatar = getBoolean("isAvatar")
            className = getString("className")
            // The typed getSerializable overload is only available from Android 13; older versions
            // use the untyped call and a cast.
            source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getSerializable(
                    "source",
                    Source::class.java
                )
            } else {
                getSerializable("source") as Source?
            }

        }
        Executors.newSingleThreadExecutor().apply { submit { runSourceAction() }; shutdown() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each launcher is unregistered and cleared so none outlives the activity; launchers that
        // were never registered stay null and are skipped.
        if (cameraLauncher != null) {
            cameraLauncher!!.unregister()
            cameraLauncher = null
        }
        if (legacyGalleryLauncher != null) {
            legacyGalleryLauncher!!.unregister()
            legacyGalleryLauncher = null
        }
        if (cropLauncher != null) {
            cropLauncher!!.unregister()
            cropLauncher = null
        }
        if (photoPickerLauncher != null) {
            photoPickerLauncher!!.unregister()
            photoPickerLauncher = null
        }

        // Deletes a picked source file that remains when the activity ends before a crop result
        // arrives.
        if(sourceFile != null && sourceFile!!.exists()){
            sourceFile!!.delete()
        }
    }


}
