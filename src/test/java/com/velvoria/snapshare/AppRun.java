package com.velvoria.snapshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import example.downloads.ArchiveServer;

/**
 * The device's part for the start and the tests: storage mounted, the write permission granted,
 * background work run to its end, a texture server, photos to hand to the app, and taps on what
 * the screen shows.
 */
class AppRun {

    static final File TEXTURES = new File("stubs/example/downloads/background");
    private static ArchiveServer archiveServer;
    private static final List<Runnable> QUEUED = new ArrayList<Runnable>();

    /** A device with storage and a fresh process; the permission is left to the caller. */
    static void device() throws Exception {
        if (archiveServer == null) {
            archiveServer = ArchiveServer.startAsProxy(TEXTURES);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work waits for settle(), which runs it in order on a background thread as on
        // a device; its results arrive through the main looper.
        QUEUED.clear();
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                QUEUED.add(r);
            }
        });
        // main_overview keeps its state in static fields, which a new process starts afresh.
        ReflectionHelpers.setStaticField(main_overview.class, "comingFromIntent", false);
        ReflectionHelpers.setStaticField(main_overview.class, "comingFromCamera", false);
        ReflectionHelpers.setStaticField(main_overview.class, "bmOriginal", null);
        ReflectionHelpers.setStaticField(main_overview.class, "complete_path", "");
        ReflectionHelpers.setStaticField(main_overview.class, "iter_angle", 0);
        ReflectionHelpers.setStaticField(main_overview.class, "position_filter_photo", -1);
        ReflectionHelpers.setStaticField(main_overview.class, "background_activated", false);
        ReflectionHelpers.setStaticField(main_overview.class, "blurred_background", false);
        ReflectionHelpers.setStaticField(main_overview.class, "blur_radius", 20);
    }

    static ActivityController<main_overview> start(Intent intent) throws Exception {
        device();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<main_overview> controller = Robolectric
                .buildActivity(main_overview.class, intent).create().start().resume().visible();
        settle();
        return controller;
    }

    /** Starts with a shared 200x100 photo (red left half, blue right half) over a plain margin. */
    static main_overview startShared(boolean noSquare) throws Exception {
        prefs().edit().putBoolean("noSquare", noSquare).putBoolean("autoBlur", false).commit();
        return start(send(photo("in.jpg", 200, 100))).get();
    }

    /** An incoming ACTION_SEND of a file, as another app shares an image. */
    static Intent send(File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        return intent;
    }

    /** Runs the main looper's due tasks and the queued background work until none is left. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!QUEUED.isEmpty()) {
            Thread worker = new Thread(QUEUED.remove(0));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Taps the given string's text in the last window showing it: a popup or a dialog. */
    static void tap(int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), text);
            if (found != null) {
                found.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Plays the app that the activity started last for a result: checks its action and answers
     * with the given file. Returns the request.
     */
    static Intent answer(Activity activity, String action, File file) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        return request;
    }

    /** The text of the app's last toast. */
    static String toast() {
        return toast(ShadowToast.getLatestToast());
    }

    /** The text of one of the app's toasts. */
    static String toast(Toast toast) {
        return ((TextView) toast.getView().findViewById(R.id.txtToast)).getText().toString();
    }

    static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip()
                ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    static Bitmap shown(Activity activity) {
        ImageView imgBg = activity.findViewById(R.id.imgBg);
        return ((BitmapDrawable) imgBg.getDrawable()).getBitmap();
    }

    /** A JPEG photo of the given size: the left half red, the right half blue. */
    static File photo(String name, int width, int height) throws Exception {
        return photo(name, width, height, Color.RED, Color.BLUE);
    }

    /** A JPEG photo of the given size and colours, left half and right half. */
    static File photo(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(right);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(left);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }
}
