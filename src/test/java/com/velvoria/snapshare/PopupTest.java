/*
 * Each test starts from a shared 200x100 red/blue photo through AppRun, opens the rotate menu, the
 * filter menu, the quick menu or the image's long-click menu, taps an item, answers any started
 * activity with a file, and checks the shown bitmap, saved preferences or dialog. Textures come
 * from the archive server that AppRun.device starts over AppRun.TEXTURES.
 */
package com.velvoria.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The jobs reached through the rotate button and the popup items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupTest {

    @Test
    public void rotateButtonTurnsThePhotoRight() throws Exception {
        // noSquare keeps the shown size equal to the photo's, so turning 200x100 right gives
        // 100x200 with red at the top and blue at (50, 180).
        main_overview activity = AppRun.startShared(true);
        activity.findViewById(R.id.btnRotate).performClick();
        AppRun.tap(R.string.rotating_90_right);

        Bitmap shown = AppRun.shown(activity);
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // the red left half is now on top
        assertTrue(AppRun.isRed(shown.getPixel(50, 20)));
        assertTrue(Color.blue(shown.getPixel(50, 180)) > 200);
    }

    @Test
    public void reflectionAddsTheMirroredBottomQuarter() throws Exception {
        main_overview activity = AppRun.startShared(true);
        activity.findViewById(R.id.btnRotate).performClick();
        // Reflection keeps the width and adds a quarter of the height: 100 + 25 = 125.
        AppRun.tap(R.string.reflection);

        Bitmap shown = AppRun.shown(activity);
        assertEquals(200, shown.getWidth());
        assertEquals(125, shown.getHeight());
    }

    @Test
    public void texturesAreDownloadedListedAndTiled() throws Exception {
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnFilter).performClick();
        // The background item fills utils.fdirBackground with the three textures and shows them in
        // a grid dialog.
        AppRun.tap(R.string.menu_background);

        assertEquals(3, utils.fdirBackground.list().length);
        AlertDialog grid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(grid.isShowing());
        GridView gridView = grid.findViewById(R.id.gridViewBg);
        assertEquals(3, gridView.getAdapter().getCount());
        // Clicking the first grid view picks bricks.png; settle runs the redraw before the path
        // and the margin are read.
        gridView.getAdapter().getView(0, null, gridView).performClick();
        AppRun.settle();

        assertEquals(new File(utils.fdirBackground, "bricks.png").getPath(),
                AppRun.prefs().getString("filepath_bg_texture", ""));
        // the margin above the photo shows the brick texture's colour, not the white background
        int margin = AppRun.shown(activity).getPixel(1, 1);
        // The margin pixel at (1, 1) must be near red 120 and green 50, within 8.
        assertEquals(120, Color.red(margin), 8);
        assertEquals(50, Color.green(margin), 8);
    }

    @Test
    public void galleryImageBecomesTheBackground() throws Exception {
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnFilter).performClick();
        AppRun.tap(R.string.menu_gallery_background);

        File texture = new File(AppRun.TEXTURES, "dots.png").getAbsoluteFile();
        // The picker is answered with dots.png; its path is stored and the margin takes its
        // colour, near red 250 and green 230.
        AppRun.answer(activity, Intent.ACTION_GET_CONTENT, texture);

        assertEquals(texture.getPath(), AppRun.prefs().getString("filepath_bg_texture", ""));
        int margin = AppRun.shown(activity).getPixel(1, 1);
        assertEquals(250, Color.red(margin), 8);
        assertEquals(230, Color.green(margin), 8);
    }

    @Test
    public void galleryPhotoIsLoadedAsNewOriginal() throws Exception {
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.imgBg).performLongClick();
        AppRun.tap(R.string.menu_gallery);

        // A 100x300 gallery photo becomes the new original and is shown 300 wide, as wide as it is
        // tall.
        AppRun.answer(activity, Intent.ACTION_GET_CONTENT, AppRun.photo("other.jpg", 100, 300));

        assertEquals(300, AppRun.shown(activity).getWidth());
    }

    @Test
    public void editedImageIsReprocessed() throws Exception {
        main_overview activity = AppRun.startShared(true);
        activity.findViewById(R.id.imgBg).performLongClick();
        AppRun.tap(R.string.menu_edit);

        // The editor's request points at a file that exists; answering with a 120x60 photo shows
        // it 120 wide under noSquare.
        Intent request = AppRun.answer(activity, Intent.ACTION_EDIT,
                AppRun.photo("edited.jpg", 120, 60));
        // the editor was handed the current processing file
        assertTrue(new File(request.getData().getPath()).exists());

        assertEquals(120, AppRun.shown(activity).getWidth());
    }

    @Test
    public void aboutOpensFromTheQuickMenu() throws Exception {
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSettings).performClick();
        // The about item of the quick menu shows a dialog titled with the about string.
        AppRun.tap(R.string.about);

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about), shadowOf(about).getTitle().toString());
    }
}
