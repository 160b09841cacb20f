package com.velvoria.snapshare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import example.downloads.ArchiveServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The device's part for the start and the tests: storage mounted, the write permission granted,
 * background work run to its end, and photos to hand to the app.
 */
class AppRun {

    private static ArchiveServer archiveServer;

    static void device() throws Exception {
        if (archiveServer == null) {
            archiveServer = ArchiveServer.startAsProxy(TEXTURES);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs as soon as it is queued; its results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
    }

    static final File TEXTURES = new File("stubs/example/downloads/background");

    static ActivityController<main_overview> start(Intent intent) throws Exception {
        device();
        ActivityController<main_overview> controller = Robolectric
                .buildActivity(main_overview.class, intent).create().start().resume().visible();
        settle();
        return controller;
    }

    /** An incoming ACTION_SEND of a file, as another app shares an image. */
    static Intent send(File image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        return intent;
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Clicks the item at pos in the popup shown last. */
    static void pick(int pos) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
        items.getChildAt(pos).performClick();
        settle();
    }

    static Bitmap shown(Activity activity) {
        ImageView imgBg = activity.findViewById(R.id.imgBg);
        return ((BitmapDrawable) imgBg.getDrawable()).getBitmap();
    }

    /** A JPEG photo of the given size: the left half red, the right half blue. */
    static File photo(String name, int width, int height) throws Exception {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }
}
