package com.velvoria.snapshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void incomingImageIsShownSquaredAndWritten() throws Exception {
        main_overview activity = AppRun.start(AppRun.send(AppRun.photo("in.jpg", 200, 100))).get();

        Bitmap shown = AppRun.shown(activity);
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // the photo sits in the middle rows, red on the left, blue on the right
        assertTrue(Color.red(shown.getPixel(20, 100)) > 200);
        assertTrue(Color.blue(shown.getPixel(180, 100)) > 200);
        File[] written = utils.fdirMdpi.listFiles();
        assertTrue(written != null && written.length > 0);
        Bitmap file = BitmapFactory.decodeFile(written[written.length - 1].getPath());
        assertEquals(file.getWidth(), file.getHeight());
    }
}
