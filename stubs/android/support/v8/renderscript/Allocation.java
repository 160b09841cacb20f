// Stand-in written for this project: a small working replacement for the Android Support
// RenderScript library (android.support.v8.renderscript), which cannot be had here; only the
// members the app calls.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

/** Holds a bitmap's pixels as packed ARGB ints. */
public class Allocation {

    final int width;
    final int height;
    final int[] pixels;
    private final Element element = new Element();

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation a = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(a.pixels, 0, a.width, 0, 0, a.width, a.height);
        return a;
    }

    public Element getElement() {
        return element;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
