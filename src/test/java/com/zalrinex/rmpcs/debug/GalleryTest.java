/*
 * Drives the picture flow from GalleryLauncher.openGallery through the Gallery activity, the
 * camera or image picker and the uCrop screen, and back to Lua as a SHOWPICKERRESULT event. The
 * type number passed to openGallery picks the size, the avatar flag and whether camera or gallery
 * is used, and gallery types first ask for READ_MEDIA_IMAGES. Each step reads the next intent an
 * activity started and hands it a result through Robolectric shadows, so intents must be taken in
 * the order the code starts them. Files are shared through a FileProvider under the package's
 * fileprovider authority.
 */
package com.zalrinex.rmpcs.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yalantis.ucrop.UCropActivity;
import com.zalrinex.base.AppTestBase;
import com.zalrinex.base.MainEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class GalleryTest extends AppTestBase {
    private MaYa game;

    @Before
    public void focusedGame() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has new folders
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is made accessible before being read as a static map and
        // emptied.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        game = launch().get();
    }

    /**
     * Returns the next intent MaYa started for the Gallery class.
     */
    private Intent nextGallery() {
        return next(game, Gallery.class.getName());
    }

    /**
     * Checks the extras that openGallery puts on the Gallery intent. A missing int reads as 0 and
     * a missing avatar flag as false, so an absent extra fails the check.
     */
    private static void assertGallery(Intent intent, int width, int height, boolean avatar, Gallery.Source source) {
        assertEquals(width, intent.getIntExtra("width", 0));
        assertEquals(height, intent.getIntExtra("height", 0));
        assertEquals(avatar, intent.getBooleanExtra("isAvatar", false));
        assertEquals("Profile", intent.getStringExtra("className"));
        assertEquals(source, intent.getSerializableExtra("source"));
    }

    @Test
    public void cameraTypesStartTheGalleryAtOnce() {
        // Types 2, 3 and 1 use the camera at 680x440, at 100x100 as an avatar, and at -1x-1. Type
        // 9 starts nothing, even after draining.
        GalleryLauncher.openGallery(2, "Profile");
        assertGallery(nextGallery(), 680, 440, false, Gallery.Source.CAMERA);
        GalleryLauncher.openGallery(3, "Profile");
        assertGallery(nextGallery(), 100, 100, true, Gallery.Source.CAMERA);
        GalleryLauncher.openGallery(1, "Profile");
        assertGallery(nextGallery(), -1, -1, false, Gallery.Source.CAMERA);
        GalleryLauncher.openGallery(9, "Profile");
        drain();
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void galleryTypesAskForImagesFirst() throws Exception {
        GalleryLauncher.openGallery(5, "Profile");
        // The permission request is answered as refused, and the first permission asked for must
        // be READ_MEDIA_IMAGES.
        answerRequest(game, false, false);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        // refused for good: the rationale leads to the settings page, and a grant there opens the gallery
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.getString(app.support.StringRes.rationale_photo), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(game.getString(app.support.StringRes.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button leads to the app's details settings page, and the main looper has to
        // idle before that start shows up.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = next(game, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        shadowOf(MainEntry.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Empties the queue of started activities, so the checks below see only what the settings
        // result starts.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // forget what was started so far
        }
        // Returning from settings with the permission now granted opens the gallery after a delay.
        // Nothing has started at 24 ms, and the Gallery intent appears at 25 ms.
        shadowOf(game).receiveResult(page, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24));
        assertNull(shadowOf(game).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertGallery(nextGallery(), 680, 440, false, Gallery.Source.GALLERY);

        // With the permission already held, type 4 opens the 100x100 avatar gallery at once.
        GalleryLauncher.openGallery(4, "Profile");
        assertGallery(nextGallery(), 100, 100, true, Gallery.Source.GALLERY);
    }

    /**
     * Writes a 300x300 PNG into the given folder and returns the file.
     */
    private static File picture(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Plays the crop screen on the request the gallery made, and hands its answer back. */
    private static Intent crop(Gallery gallery) {
        Intent request = next(gallery, UCropActivity.class.getName());
        // Creates the crop screen from the gallery's own request and feeds whatever result code
        // and intent it set straight back to the gallery.
        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, request).create().get();
        shadowOf(gallery).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return request;
    }

    @Test
    public void aCapturedPhotoIsCroppedAndReported() throws Exception {
        GalleryLauncher.openGallery(2, "Profile");
        Gallery gallery = Robolectric.buildActivity(Gallery.class, nextGallery()).setup().get();
        // The camera intent carries an output Uri under the fileprovider authority. The test
        // writes the photo there as a camera would, then reports RESULT_OK with no data.
        Intent camera = next(gallery, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(game.getPackageName() + ".fileprovider", output.getAuthority());
        try (OutputStream out = game.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);

        // a cancelled crop takes the photo again
        shadowOf(gallery).receiveResult(next(gallery, UCropActivity.class.getName()), Activity.RESULT_CANCELED, null);
        camera = next(gallery, MediaStore.ACTION_IMAGE_CAPTURE);
        output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = game.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(camera, Activity.RESULT_OK, null);
        // A non-avatar crop turns the circle overlay off. Reading with a default of true shows the
        // extra is present and false.
        assertFalse(crop(gallery).getBooleanExtra("com.yalantis.ucrop.CircleDimmedLayer", true));

        // The result reaches Lua asynchronously, so the test waits for it before parsing.
        await(() -> received("SHOWPICKERRESULT") != null);
        JSONObject result = JSON.parseObject(received("SHOWPICKERRESULT"));
        assertEquals("Profile", result.getString("className"));
        assertTrue(result.getBooleanValue("success"));
        File cropped = new File(result.getString("filePath"));
        assertEquals(game.getExternalFilesDir(Environment.DIRECTORY_PICTURES), cropped.getParentFile());
        // The cropped file is a JPEG in the external pictures folder, named CROP_ followed by an
        // eight-digit and a nine-digit group.
        assertTrue(cropped.getName().matches("CROP_\\d{8}_\\d{9}\\.jpg"));
        Bitmap image = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(300, image.getWidth());
        // Cropping a 300x300 source to the 680:440 ratio keeps the full width, and 300*440/680 =
        // 194.1 gives 194 pixels of height.
        assertEquals(194, image.getHeight());
        // the uncropped captures are gone
        assertEquals(0, cropped.getParentFile().listFiles((dir, name) -> name.startsWith("IMG_")).length);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aPickedAvatarIsCroppedSquareAndNothingPickedFinishes() throws Exception {
        // Granting the permission first skips the request, so the picker is the first thing the
        // Gallery starts.
        shadowOf(MainEntry.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        GalleryLauncher.openGallery(4, "Profile");
        Intent start = nextGallery();
        Gallery gallery = Robolectric.buildActivity(Gallery.class, start).setup().get();
        Intent picker = next(gallery, MediaStore.ACTION_PICK_IMAGES);
        File picked = picture(game.getCacheDir(), "picked.png");
        shadowOf(gallery).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // An avatar crop uses the circle overlay and comes out square, and the picked source file
        // is deleted afterwards.
        assertTrue(crop(gallery).getBooleanExtra("com.yalantis.ucrop.CircleDimmedLayer", false));
        await(() -> received("SHOWPICKERRESULT") != null);
        Bitmap image = BitmapFactory.decodeFile(JSON.parseObject(received("SHOWPICKERRESULT")).getString("filePath"));
        assertEquals(image.getWidth(), image.getHeight());
        assertFalse(picked.exists());

        // Reusing the same start intent and cancelling the pick finishes the Gallery.
        Gallery none = Robolectric.buildActivity(Gallery.class, start).setup().get();
        shadowOf(none).receiveResult(next(none, MediaStore.ACTION_PICK_IMAGES), Activity.RESULT_CANCELED, null);
        assertTrue(none.isFinishing());
        // An intent without a source extra also ends the Gallery, and the test waits because the
        // finish may come later.
        Gallery noSource = Robolectric.buildActivity(Gallery.class, new Intent(game, Gallery.class).putExtra("width", 1)).setup().get();
        await(noSource::isFinishing);
    }

    @Test
    public void theProviderServesPictureFiles() throws Exception {
        File file = picture(game.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shared.png");
        // A file under the external pictures folder is served under the provider's pictures path,
        // with a MIME type from its extension and its content readable.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(game, game.getPackageName() + ".fileprovider", file);
        assertEquals("content://" + game.getPackageName() + ".fileprovider/pictures/shared.png", uri.toString());
        assertEquals("image/png", game.getContentResolver().getType(uri));
        try (java.io.InputStream in = game.getContentResolver().openInputStream(uri)) {
            assertEquals(300, BitmapFactory.decodeStream(in).getWidth());
        }
    }
}
