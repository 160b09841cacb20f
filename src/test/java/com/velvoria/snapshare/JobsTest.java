/*
 * Each test prepares a device through AppRun (mounted storage, queued background work, static
 * state reset), starts main_overview the way a user or another app would, drives it by clicking
 * views, tapping visible strings or answering the activities it starts, and then checks the shown
 * bitmap, saved preferences, files, toasts, clipboard or started intents. Background work only
 * runs inside AppRun.settle, so any step that starts processing must be followed by settle before
 * its result is read; AppRun.start and AppRun.tap already settle. Started activities are read off
 * a queue with getNextStartedActivityForResult, so each test takes them in the order the app
 * starts them. The last test calls utils directly and needs no activity.
 */
package com.velvoria.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One test a job of the app, each started the way a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    /**
     * Uses device() instead of start(), so the write permission is never granted and only create()
     * runs; the permission request made while the activity is created is then the last one
     * recorded.
     */
    @Test
    public void refusingTheWritePermissionClosesTheApp() throws Exception {
        AppRun.device();
        main_overview activity = Robolectric.buildActivity(main_overview.class,
                AppRun.send(AppRun.photo("in.jpg", 20, 10))).create().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers that request with a denial, after which the activity is expected to be
        // finishing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRationaleOpensSettingsAndAsksAgainOnReturn() throws Exception {
        AppRun.device();
        // With the rationale flag set for the write permission, the activity is expected to show
        // an explanatory dialog instead of simply asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main_overview activity = Robolectric.buildActivity(main_overview.class,
                AppRun.send(AppRun.photo("in.jpg", 20, 10))).create().get();
        // Runs due main-looper tasks so the rationale dialog exists before it is read.
        AppRun.settle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_explanation_write_external_storage),
                shadowOf(rationale).getMessage().toString());

        // The dialog's settings button is expected to open the system's app-details page for
        // result, addressed by a package URI.
        AppRun.tap(R.string.settings);
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.velvoria.snapshare", settings.intent.getDataString());
        // Comes back with RESULT_CANCELED and no data: a new, different dialog must be showing, so
        // the permission is checked again on return whatever the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(rationale, again);
        assertTrue(again.isShowing());
    }

    /**
     * A camera feature is declared so that a plain ACTION_MAIN start goes straight to a capture,
     * and noSquare is set so the shown bitmap keeps the photo's own proportions.
     */
    @Test
    public void cameraPhotoIsTurnedByItsExifAndShared() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AppRun.prefs().edit().putBoolean("noSquare", true).commit();
        main_overview activity = AppRun.start(new Intent(Intent.ACTION_MAIN)).get();

        // The capture must have asked for its output inside utils.fdirPhotos.
        assertEquals(utils.fdirPhotos,
                shootUpright(activity, AppRun.photo("shot.jpg", 200, 100)).getParentFile());

        // The 200x100 photo tagged with EXIF orientation 90 is shown 100x200; turning it clockwise
        // moves its red left half to the top, so (50, 20) is red.
        Bitmap shown = AppRun.shown(activity);
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());
        assertTrue(AppRun.isRed(shown.getPixel(50, 20)));
        // After processing, a chooser is started; its stream decodes 200 tall, so the shared file
        // is the turned photo and not the untouched capture.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The photo shared is the turned one.
        Uri stream = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(200, BitmapFactory.decodeFile(stream.getPath()).getHeight());

        // A second shot in the same session starts from itself, not from the first photo.
        activity.findViewById(R.id.imgBg).performClick();
        // The 120x240 green/yellow photo turned by 90 becomes 240x120 with its green half on top;
        // if the first photo were reused the size would be 100x200 and (120, 20) would be red.
        shootUpright(activity, AppRun.photo("second.jpg", 120, 240, Color.GREEN, Color.YELLOW));
        shown = AppRun.shown(activity);
        assertEquals(240, shown.getWidth());
        assertEquals(120, shown.getHeight());
        int top = shown.getPixel(120, 20);
        assertTrue(Color.green(top) > 200 && Color.red(top) < 60 && Color.blue(top) < 60);
    }

    /**
     * Plays the camera that the activity started last: writes the photo where it was asked, with
     * EXIF orientation 90.
     */
    private static File shootUpright(main_overview activity, File photo) throws Exception {
        // Takes the capture request and writes the file at the path of its EXTRA_OUTPUT URI, since
        // the app reads the photo from there rather than from the returned intent.
        ShadowActivity.IntentForResult camera =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                .getPath());
        // REPLACE_EXISTING lets the second shot overwrite a file of the same name if the app
        // reuses the output path.
        Files.copy(photo.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // The orientation tag is written into the file itself, so the app has to read EXIF to turn
        // the image.
        exif.saveAttributes();
        // The result intent is empty: the photo travels only through the output file.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // Runs the queued processing so the caller can check the shown image and the next started
        // activity.
        AppRun.settle();
        return shot;
    }

    /**
     * An ACTION_VIEW start with no noSquare preference stored shows the 200x100 photo 200 tall, as
     * high as it is wide.
     */
    @Test
    public void openedImageIsSharedThenEditOrQuitIsAsked() throws Exception {
        File photo = AppRun.photo("in.jpg", 200, 100);
        main_overview activity = AppRun.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)))
                .get();
        assertEquals(200, AppRun.shown(activity).getHeight());

        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        // Returning from the chooser with RESULT_OK is expected to show a dialog asking whether to
        // edit; choosing quit finishes the activity.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.edit_photo_intent),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppRun.tap(R.string.quit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterIsAppliedAndRemembered() throws Exception {
        // startShared(true) keeps the photo at 200x100, so (20, 50) lies inside its red half.
        main_overview activity = AppRun.startShared(true);
        activity.findViewById(R.id.btnFilter).performClick();
        AppRun.tap(R.string.filter_sepia);

        int pixel = AppRun.shown(activity).getPixel(20, 50);
        // sepia turns the red half brown: green and blue follow red downwards
        assertTrue(Color.red(pixel) > Color.green(pixel));
        assertTrue(Color.green(pixel) > Color.blue(pixel));
        assertTrue(Color.green(pixel) > 60);
        // The chosen filter's position is stored under quickFilterPosition; -1 as default makes a
        // missing value fail.
        assertEquals(7, AppRun.prefs().getInt("quickFilterPosition", -1));
    }

    @Test
    public void blurFillsTheMarginThenFollowsTheBar() throws Exception {
        // startShared(false) gives the photo a margin; (90, 10) is read as a margin pixel, which
        // must no longer be plain white once blur is on.
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnFilter).performClick();
        AppRun.tap(R.string.menu_blur);

        // Choosing blur stores the default radius of 20 and shows the bar that controls it.
        assertEquals(20, AppRun.prefs().getInt("blur_radius", 0));
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.relativeLayoutRangeBlur).getVisibility());
        int atTwenty = AppRun.shown(activity).getPixel(90, 10);
        assertNotEquals(Color.WHITE, atTwenty);

        SeekBar bar = activity.findViewById(R.id.seekBarBlur);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // itself, as a finger lifting off the bar would; settle then runs the redraw.
        bar.setProgress(3);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppRun.settle();
        assertEquals(3, AppRun.prefs().getInt("blur_radius", 0));
        // The new radius of 3 is saved and the margin pixel changes from its value at radius 20.
        assertNotEquals(atTwenty, AppRun.shown(activity).getPixel(90, 10));
    }

    @Test
    public void pickedColourIsSavedAndFillsTheMargin() throws Exception {
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnFilter).performClick();
        AppRun.tap(R.string.colors);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        // Sets the picker to opaque green and confirms with the dialog's button.
        picker.setColor(0xFF00FF00);
        dialog.findViewById(R.id.btnColorPicker).performClick();
        AppRun.settle();

        // The colour is saved as an #AARRGGBB string, bgColor switches to other, and the margin
        // pixel at (1, 1) is exactly that green.
        assertEquals("#FF00FF00", AppRun.prefs().getString("bgColorOther", ""));
        assertEquals("other", AppRun.prefs().getString("bgColor", ""));
        assertEquals(0xFF00FF00, AppRun.shown(activity).getPixel(1, 1));
    }

    @Test
    public void savedFileAndOpenInFolder() throws Exception {
        main_overview activity = AppRun.startShared(false);
        // A long click on the image opens the menu holding save and open-in-folder.
        activity.findViewById(R.id.imgBg).performLongClick();
        AppRun.tap(R.string.save_file);

        // Exactly one file is saved, named img_, digits, then the shared file's name in.jpg.
        File[] saved = utils.fdirSave.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("img_\\d+_in\\.jpg"));
        Bitmap savedImage = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image is 100 tall, the photo without its margin, while the file opened in the
        // folder view below is 200 tall.
        assertEquals(100, savedImage.getHeight());
        // The toast shows the done text, " : " and the saved file's path.
        assertEquals(activity.getString(R.string.done) + " : " + saved[0], AppRun.toast());

        activity.findViewById(R.id.imgBg).performLongClick();
        AppRun.tap(R.string.open_in_folder);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        Bitmap square = BitmapFactory.decodeFile(view.getData().getPath());
        assertEquals(200, square.getHeight());
    }

    @Test
    public void shareOffersAChooserAndCopiesTheTags() throws Exception {
        // Tags with leading, trailing and repeated spaces are expected on the clipboard as "#a #b
        // #c", single-spaced and trimmed.
        AppRun.prefs().edit().putBoolean("copyTags", true)
                .putString("list_tags", "  #a    #b  #c ").commit();
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSend).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_subject),
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream lies in utils.fdirMdpi, and the chooser's inner intent carries the
        // app's share subject.
        assertEquals(utils.fdirMdpi, new File(stream.getPath()).getParentFile());
        assertEquals("#a #b #c", AppRun.clipboard());
    }

    @Test
    public void shareGoesStraightToInstagramWhenInstalled() throws Exception {
        // With that package installed, sharing skips the chooser and starts ACTION_SEND aimed at
        // it directly.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSend).performClick();

        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
    }

    @Test
    public void tagsAreCopiedAfterTheirDelay() throws Exception {
        // tagsDuration 5 delays the clipboard copy; right after the click the clipboard has no
        // primary clip, so AppRun.clipboard returns null.
        AppRun.prefs().edit().putBoolean("copyTags", true).putString("list_tags", "#late")
                .putString("tagsDuration", "5").commit();
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSend).performClick();
        assertNull(AppRun.clipboard());

        // Advancing the main looper by 5 seconds runs the delayed copy.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("#late", AppRun.clipboard());
    }

    @Test
    public void quickMenuTogglesNoSquareAndOpensSettings() throws Exception {
        // startShared(false) stores noSquare false, so the toggle below must turn it on.
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSettings).performClick();
        // The quick menu is a QuickAction popup; tapping no-square stores true and the shown image
        // drops to the photo's own height of 100.
        AppRun.tap(R.string.menu_no_square);

        assertTrue(AppRun.prefs().getBoolean("noSquare", false));
        assertEquals(100, AppRun.shown(activity).getHeight());
        // The popup is still showing after the click; QuickAction only dismisses for non-sticky
        // items, so this item is sticky.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .isShowing());

        AppRun.tap(R.string.settings);
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        // The settings item starts the preferences activity for result.
        assertEquals(preferences.class.getName(), settings.intent.getComponent().getClassName());
    }

    @Test
    public void settingsChangesApplyOnReturn() throws Exception {
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSettings).performClick();
        AppRun.tap(R.string.settings);
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();

        // Builds the settings screen from the request and changes two values through the
        // preference objects, which store them in the default shared preferences that
        // main_overview reads.
        preferences screen = Robolectric.buildActivity(preferences.class, request.intent).setup()
                .get();
        ((ListPreference) screen.findPreference("bgColor")).setValue("#000000");
        ((CheckBoxPreference) screen.findPreference("mainFullscreen")).setChecked(true);
        // Returning with RESULT_CANCELED still applies the changes: the margin turns black and the
        // window gains FLAG_FULLSCREEN.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AppRun.settle();

        assertEquals(Color.BLACK, AppRun.shown(activity).getPixel(1, 1));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void backKeyAsksThenQuits() throws Exception {
        main_overview activity = AppRun.startShared(false);
        // Back is expected to ask first; cancel keeps the activity, and a second back followed by
        // quit finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.tap(R.string.cancel);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.tap(R.string.quit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageAndFileHelpers() throws Exception {
        // Sets the storage state itself rather than calling AppRun.device, since no activity or
        // background work is involved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // initSDDir succeeds on mounted storage and creates the folders, with fdirSave under
        // velvoria/snapshare/save.
        assertTrue(utils.initSDDir());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "velvoria/snapshare/save"),
                utils.fdirSave);
        assertTrue(utils.fdirBackground.isDirectory());

        File f = new File(utils.fdirTemp, "data.txt");
        // A second write to the same file replaces its contents, and readData returns them line by
        // line.
        utils.writeData(f.getPath(), "one\ntwo");
        utils.writeData(f.getPath(), "three\nfour");
        assertEquals(Arrays.asList("three", "four"), utils.readData(f.getPath()));
        // Writing into a folder that does not exist returns false, and reading a missing file
        // returns an empty list.
        assertFalse(utils.writeData(new File(utils.fdirTemp, "no/data.txt").getPath(), "x"));
        assertTrue(utils.readData(new File(utils.fdirTemp, "missing").getPath()).isEmpty());

        // genperm(6) sorted is 0 to 5, each once, so it is a permutation; genperm(0) is empty.
        List<Integer> perm = utils.genperm(6);
        Collections.sort(perm);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), perm);
        assertTrue(utils.genperm(0).isEmpty());

        // On read-only storage checkSD returns {true, false} and initSDDir fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(Arrays.equals(new boolean[] {true, false}, utils.checkSD()));
        assertFalse(utils.initSDDir());
    }
}
