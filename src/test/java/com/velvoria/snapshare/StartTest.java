/*
 * Robolectric tests of how main_overview starts. A sent photo must appear as a 200 x 200 square
 * and be written out square. A plain start must empty the scratch folder, honour the fullscreen
 * setting and, with no camera, ask before launching image capture.
 */
package com.velvoria.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void incomingImageIsShownSquaredAndWritten() throws Exception {
        main_overview activity = AppRun.start(AppRun.send(AppRun.photo("in.jpg", 200, 100))).get();

        Bitmap shown = AppRun.shown(activity);
        // The 200 x 100 photo is padded to a square of its longer side.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // the photo sits in the middle rows, red on the left, blue on the right
        assertTrue(Color.red(shown.getPixel(20, 100)) > 200);
        assertTrue(Color.blue(shown.getPixel(180, 100)) > 200);
        // The last listed file of the mdpi folder is decoded and must be square like the shown
        // image.
        File[] written = utils.fdirMdpi.listFiles();
        assertTrue(written != null && written.length > 0);
        Bitmap file = BitmapFactory.decodeFile(written[written.length - 1].getPath());
        assertEquals(file.getWidth(), file.getHeight());
    }

    @Test
    public void plainStartEmptiesScratchFoldersAndOffersTheCamera() throws Exception {
        // With storage mounted, initSDDir creates the folders, so a stale file can be planted in
        // the temp folder before the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        utils.initSDDir();
        File scratch = new File(utils.fdirTemp, "old.jpg");
        assertTrue(scratch.createNewFile());
        AppRun.prefs().edit().putBoolean("mainFullscreen", true).commit();
        main_overview activity = AppRun.start(new Intent(Intent.ACTION_MAIN)).get();

        assertFalse(scratch.exists());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The test device has no camera, so a warning comes first; force_continue still launches
        // the capture intent.
        assertEquals(activity.getString(R.string.no_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.tap(R.string.force_continue);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
