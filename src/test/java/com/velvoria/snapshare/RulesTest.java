/*
 * Robolectric tests that start main_overview through the AppRun helpers, usually with a photo sent
 * to it. They then check the decoded and padded image, filters and turns, written files, the rate
 * reminder, archive unpacking and the messages for missing or broken input. Each test commits its
 * preferences before the activity starts, because the expected result depends on them from the
 * first load.
 */
package com.velvoria.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the jobs rest on, and the mistakes the app checks for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    /**
     * Wraps the file in a send intent and returns the activity once it has started; the file need
     * not exist.
     */
    private static main_overview startWith(File photo) throws Exception {
        return AppRun.start(AppRun.send(photo)).get();
    }

    /**
     * Clicks send, then hands RESULT_OK back for the activity it started, as if the share had
     * finished. Settle lets follow-up work, such as a reminder dialog, run before the caller
     * checks.
     */
    private static void shareAndReturn(main_overview activity) {
        activity.findViewById(R.id.btnSend).performClick();
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        AppRun.settle();
    }

    /**
     * At sample 8, 2000 gives 250 px; 600 is under 640, twice the 320 side, so it stays 600.
     */
    @Test
    public void largePhotoIsDecodedAtAPowerOfTwoSample() throws Exception {
        // 2000 over the 320 px screen side is 6.25: 2^2, one step more on a screen this small
        assertEquals(250, AppRun.shown(startWith(AppRun.photo("big.jpg", 2000, 1000))).getWidth());
        // under twice the screen side the photo keeps its size
        assertEquals(600, AppRun.shown(startWith(AppRun.photo("mid.jpg", 600, 300))).getWidth());
    }

    @Test
    public void photoIsCentredOverTheChosenColour() throws Exception {
        // With autoBlur off the margin is the flat chosen colour; the next test shows it taken
        // from the photo when on.
        AppRun.prefs().edit().putString("bgColor", "#000000").putBoolean("autoBlur", false)
                .commit();
        Bitmap shown = AppRun.shown(startWith(AppRun.photo("tall.jpg", 100, 200)));

        // A 100 x 200 photo is padded to 200 x 200 over columns 50 to 149: x 10 and 190 are
        // margin, 60 is its red half and 140 its blue half.
        assertEquals(200, shown.getWidth());
        assertEquals(Color.BLACK, shown.getPixel(10, 100));
        assertTrue(AppRun.isRed(shown.getPixel(60, 100)));
        assertTrue(Color.blue(shown.getPixel(140, 100)) > 200);
        assertEquals(Color.BLACK, shown.getPixel(190, 100));
    }

    @Test
    public void autoColourAndAutoBlurFillTheMarginFromThePhoto() throws Exception {
        // The custom colour is green, so a margin with almost no green shows autoColor replaced
        // it.
        AppRun.prefs().edit().putString("bgColor", "other").putString("bgColorOther", "#FF00FF00")
                .putBoolean("autoColor", true).putBoolean("autoBlur", false).commit();
        int average = AppRun.shown(startWith(AppRun.photo("in.jpg", 200, 100))).getPixel(1, 1);
        // A half red, half blue photo averages near 127, 0, 127; the delta of 20 allows for JPEG
        // loss.
        assertEquals(127, Color.red(average), 20);
        assertTrue(Color.green(average) < 30);
        assertEquals(127, Color.blue(average), 20);

        // Blurred margins above and below the photo take its colours: red at the left end of the
        // top row, blue at the right.
        AppRun.prefs().edit().putBoolean("autoColor", false).putBoolean("autoBlur", true).commit();
        Bitmap blurred = AppRun.shown(startWith(AppRun.photo("in.jpg", 200, 100)));
        assertTrue(Color.red(blurred.getPixel(1, 1)) > 200);
        assertTrue(Color.blue(blurred.getPixel(198, 1)) > 200);
    }

    @Test
    public void quickFilterReappliesTheLastFilterOnAFreshLoad() throws Exception {
        // Only the position is stored, yet the first load is filtered, so quick filter counts as
        // on while its key is unset.
        AppRun.prefs().edit().putBoolean("noSquare", true).putInt("quickFilterPosition", 7)
                .commit();
        int toned = AppRun.shown(startWith(AppRun.photo("in.jpg", 200, 100))).getPixel(20, 50);
        // The filtered red half must gain green; with quick filter off the second load stays
        // plainly red.
        assertTrue(Color.green(toned) > 60);

        AppRun.prefs().edit().putBoolean("quickFilter", false).commit();
        assertTrue(AppRun.isRed(AppRun.shown(startWith(AppRun.photo("in.jpg", 200, 100)))
                .getPixel(20, 50)));
    }

    @Test
    public void repeatedTurnsCountFromTheStepSource() throws Exception {
        main_overview activity = AppRun.startShared(true);
        // The rotate button opens a menu; the two taps must add up to a half turn, each building
        // on the one before.
        activity.findViewById(R.id.btnRotate).performClick();
        AppRun.tap(R.string.rotating_90_right);
        AppRun.tap(R.string.rotating_90_right);

        // two right turns give the source turned by 180, red now on the right
        Bitmap shown = AppRun.shown(activity);
        assertEquals(200, shown.getWidth());
        assertTrue(AppRun.isRed(shown.getPixel(180, 50)));
    }

    @Test
    public void writtenFileTakesTheOriginalsExtensionWhenItHasThreeLetters() throws Exception {
        startWith(AppRun.photo("in.png", 40, 20));
        for (String name : utils.fdirMdpi.list()) {
            assertTrue(name, name.endsWith(".png"));
        }
        // 'ab' has two letters, so a .jpg is written; the loop counts .jpg names because .png
        // files of the first start may remain.
        startWith(AppRun.photo("in.ab", 40, 20));
        int jpg = 0;
        for (String name : utils.fdirMdpi.list()) {
            jpg += name.endsWith(".jpg") ? 1 : 0;
        }
        assertTrue(jpg > 0);
    }

    @Test
    public void rateReminderOnTheFifthShareAndNeverAfterNever() throws Exception {
        main_overview activity = AppRun.startShared(false);
        // the first return is from the automatic share of a received image
        ShadowActivity.IntentForResult auto = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(auto.intent, Activity.RESULT_OK, null);
        // The dialog latest at this point is the baseline; a reminder after later shares would
        // replace it.
        AppRun.tap(R.string.edit_photo);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 4; i++) {
            shareAndReturn(activity);
        }
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        // The fifth share from the send button brings the reminder, so the automatic share is not
        // counted.
        shareAndReturn(activity);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_remind_rate),
                shadowOf(rate).getMessage().toString());
        AppRun.tap(R.string.remind_never);
        // Five more shares reach the count again, yet the reminder stays the latest dialog after
        // remind_never.
        for (int i = 0; i < 5; i++) {
            shareAndReturn(activity);
        }
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void archiveEntriesOutsideTheAppFolderAreSkipped() throws Exception {
        main_overview activity = AppRun.startShared(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        byte[] png = Files.readAllBytes(new File(AppRun.TEXTURES, "dots.png").toPath());
        for (String name : new String[] {"background/inside.png", "../outside.png"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(png);
            zip.closeEntry();
        }
        zip.close();
        final byte[] archive = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which is handed to the app's download through
        // http.proxyPort.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            OutputStream out = exchange.getResponseBody();
            out.write(archive);
            out.close();
        });
        server.start();
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            activity.findViewById(R.id.btnFilter).performClick();
            // The checks below run after the server stops, so downloading and unpacking must
            // finish within this tap.
            AppRun.tap(R.string.menu_background);
        } finally {
            System.setProperty("http.proxyPort", port);
            server.stop(0);
        }
        // The background/ entry lands in the background folder; the ../ entry points outside and
        // must not be written.
        assertTrue(new File(utils.fdirBackground, "inside.png").exists());
        assertFalse(new File(utils.fdirVelvoria, "outside.png").exists());
    }

    @Test
    public void nothingToShareSaveOrReloadWithoutAnImage() throws Exception {
        main_overview activity = AppRun.start(new Intent(Intent.ACTION_MAIN)).get();
        // A plain start opens a dialog; cancelling it leaves no image loaded.
        AppRun.tap(R.string.cancel);

        activity.findViewById(R.id.btnSend).performClick();
        assertEquals(activity.getString(R.string.nothing_to_share), AppRun.toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.findViewById(R.id.imgBg).performLongClick();
        AppRun.tap(R.string.save_file);
        assertEquals(activity.getString(R.string.nothing_to_save), AppRun.toast());
        activity.findViewById(R.id.btnSettings).performClick();
        AppRun.tap(R.string.menu_quick_filter);
        assertEquals(activity.getString(R.string.nothing_to_reload), AppRun.toast());
    }

    @Test
    public void aFileThatIsGoneIsReportedAndNotShown() throws Exception {
        // The path does not exist, so the load must report data_not_found and leave the image view
        // empty.
        main_overview activity = startWith(new File("/nowhere/gone.jpg"));
        assertEquals(activity.getString(R.string.data_not_found), AppRun.toast());
        assertNull(((ImageView) activity.findViewById(R.id.imgBg)).getDrawable());
    }

    @Test
    public void aFileThatHoldsNoPictureIsReportedAndNotShared() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), "no picture".getBytes());
        // The stored filter position makes the load reach the filter step; its processing error
        // must be the toast before the last.
        AppRun.prefs().edit().putInt("quickFilterPosition", 7).commit();
        main_overview activity = startWith(broken);

        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(activity.getString(R.string.error_occurred_processing),
                AppRun.toast(toasts.get(toasts.size() - 2)));
        assertEquals(activity.getString(R.string.error), AppRun.toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void nonNumericTagsDurationSharesWithoutCopying() throws Exception {
        // tagsDuration 'soon' is not a number; the chooser must still open while '#x' stays off
        // the clipboard.
        AppRun.prefs().edit().putBoolean("copyTags", true).putString("list_tags", "#x")
                .putString("tagsDuration", "soon").commit();
        main_overview activity = AppRun.startShared(false);
        activity.findViewById(R.id.btnSend).performClick();

        assertEquals(Intent.ACTION_CHOOSER,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(AppRun.clipboard());
    }
}
