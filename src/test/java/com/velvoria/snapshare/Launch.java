/*
 * Starts the app once outside any assertion, either plainly or as the receiver of a shared image,
 * draws its window into target/screen.png and prints every file the app wrote under the velvoria
 * folder of external storage.
 */
package com.velvoria.snapshare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: mvn -B test -Dtest=Launch [-Dimage=PATH].
 * With an image it arrives as another app's share; the screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String image = System.getProperty("image", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty image property, or one that begins with "$", is treated as no image, so the app
        // starts from ACTION_MAIN.
        if (!image.isEmpty() && !image.startsWith("$")) {
            intent = AppRun.send(new File(image).getAbsoluteFile());
        }
        main_overview activity = AppRun.start(intent).get();

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the capture matches the laid-out
        // window.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: target/screen.png");
        list(new File(Environment.getExternalStorageDirectory(), "velvoria"));
    }

    /**
     * Walks the folder depth first; listFiles returns null for a file or a missing folder, which
     * ends each branch.
     */
    private static void list(File f) {
        File[] files = f.listFiles();
        if (files == null) {
            return;
        }
        for (File child : files) {
            if (child.isFile()) {
                System.out.println("written: " + child + " (" + child.length() + " bytes)");
            }
            list(child);
        }
    }
}
