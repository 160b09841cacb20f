// Stand-in written for this project: a small working replacement for Lightbox's PhotoProcessing
// library (com.lightbox.android.photoprocessing), which cannot be had here; only the members the
// app calls.
package com.lightbox.android.photoprocessing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** Colour filters and flip/rotate edits done in plain Java on ARGB pixels. */
public class PhotoProcessing {

    private PhotoProcessing() {
    }

    /**
     * A new mutable ARGB_8888 bitmap with the filter at the given position of the app's list
     * (1 instafix ... 11 hdr); other positions give an unmodified copy.
     */
    public static Bitmap filterPhoto(Bitmap bitmap, int position) {
        if (position < 1 || position > 11) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        switch (position) {
            case 1: // instafix: per-channel auto-levels, a little contrast and saturation
                tone(px, levels(px, 16, 0.3f), levels(px, 8, 0.3f), levels(px, 0, 0.3f), 1.2f);
                break;
            case 2: // ansel: high-contrast black and white
                int[] a = curve(1.0f, 1.6f, 0, 255);
                mono(px, a, a, a);
                break;
            case 3: // testino: strong contrast, warm, saturated
                tone(px, curve(0.9f, 1.0f, 10, 255), curve(1.0f, 1.0f, 0, 245),
                        curve(1.1f, 1.0f, 0, 220), 1.5f);
                break;
            case 4: // xpro: cyan-ish shadows, yellow highlights, high contrast
                tone(px, curve(1.0f, 1.8f, 0, 255), curve(1.0f, 1.2f, 25, 250),
                        curve(1.0f, 0f, 55, 195), 1.15f);
                break;
            case 5: // retro: faded, lifted blacks, magenta shadows and yellow highlights
                tone(px, curve(1.0f, -0.2f, 40, 240), curve(1.0f, -0.2f, 28, 228),
                        curve(1.0f, -0.2f, 45, 200), 0.75f);
                break;
            case 6: // bw: plain luminance
                int[] id = curve(1.0f, 0f, 0, 255);
                mono(px, id, id, id);
                break;
            case 7: // sepia: dark brown to cream
                mono(px, curve(1.0f, 0f, 40, 255), curve(1.0f, 0f, 22, 240),
                        curve(1.0f, 0f, 8, 200));
                break;
            case 8: // cyano: deep blue to pale cyan
                mono(px, curve(1.0f, 0f, 8, 215), curve(1.0f, 0f, 30, 235),
                        curve(1.0f, 0f, 80, 255));
                break;
            case 9: // georgia: warm, soft, bright
                tone(px, curve(0.8f, -0.3f, 20, 255), curve(0.82f, -0.3f, 15, 250),
                        curve(0.9f, -0.3f, 5, 225), 1.05f);
                break;
            case 10: // sahara: desaturated, warm, dusty
                tone(px, curve(0.9f, -0.1f, 30, 245), curve(0.95f, -0.1f, 25, 230),
                        curve(1.0f, -0.1f, 20, 200), 0.5f);
                break;
            default: // 11 hdr: local detail boost, then contrast and saturation
                detail(px, w, h, Math.max(2, Math.max(w, h) / 60), 1.0f);
                int[] c = curve(1.0f, 0.5f, 0, 255);
                tone(px, c, c, c, 1.3f);
                break;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Action 0 mirrors left to right; action 1 rotates by angle degrees (negative turns left);
     * any other action returns the bitmap unchanged.
     */
    public static Bitmap applyEditAction(Bitmap bitmap, int action, int angle) {
        Matrix m = new Matrix();
        if (action == 0) {
            m.postScale(-1f, 1f);
        } else if (action == 1) {
            m.postRotate(angle);
        } else {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * A 256-entry curve: gamma, then an S-curve of strength s (negative softens), then mapped
     * linearly onto lo..hi.
     */
    private static int[] curve(float gamma, float s, int lo, int hi) {
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            double x = Math.pow(i / 255.0, gamma);
            x += (x * x * (3 - 2 * x) - x) * s;
            lut[i] = clamp((int) Math.round(lo + x * (hi - lo)));
        }
        return lut;
    }

    /** Auto-levels curve for the channel at the given bit shift, stretching 0.5%..99.5%. */
    private static int[] levels(int[] px, int shift, float s) {
        int[] hist = new int[256];
        for (int p : px) {
            hist[(p >> shift) & 0xFF]++;
        }
        int cut = px.length / 200, lo = 0, hi = 255;
        for (int sum = 0; lo < 255 && (sum += hist[lo]) <= cut; lo++) {
        }
        for (int sum = 0; hi > 0 && (sum += hist[hi]) <= cut; hi--) {
        }
        if (hi - lo < 8) {
            lo = 0;
            hi = 255;
        }
        int[] base = curve(1.0f, s, 0, 255);
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            lut[i] = base[clamp((i - lo) * 255 / (hi - lo))];
        }
        return lut;
    }

    /** Per-channel curves, then saturation scaled by sat around the luminance; alpha kept. */
    private static void tone(int[] px, int[] lr, int[] lg, int[] lb, float sat) {
        int k = Math.round(sat * 256);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = lr[(p >> 16) & 0xFF], g = lg[(p >> 8) & 0xFF], b = lb[p & 0xFF];
            int y = (299 * r + 587 * g + 114 * b) / 1000;
            r = clamp(y + ((r - y) * k >> 8));
            g = clamp(y + ((g - y) * k >> 8));
            b = clamp(y + ((b - y) * k >> 8));
            px[i] = (p & 0xFF000000) | r << 16 | g << 8 | b;
        }
    }

    /** Luminance mapped through one curve per output channel; alpha kept. */
    private static void mono(int[] px, int[] lr, int[] lg, int[] lb) {
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int y = lum(p);
            px[i] = (p & 0xFF000000) | lr[y] << 16 | lg[y] << 8 | lb[y];
        }
    }

    /** Adds amount times the difference between luminance and its box-blurred neighbourhood. */
    private static void detail(int[] px, int w, int h, int r, float amount) {
        int n = w * h;
        int[] y = new int[n], tmp = new int[n], blur = new int[n];
        for (int i = 0; i < n; i++) {
            y[i] = lum(px[i]);
        }
        box(y, tmp, h, w, w, 1, r);
        box(tmp, blur, w, h, 1, w, r);
        int k = Math.round(amount * 256);
        for (int i = 0; i < n; i++) {
            int p = px[i], d = (y[i] - blur[i]) * k >> 8;
            px[i] = (p & 0xFF000000) | clamp(((p >> 16) & 0xFF) + d) << 16
                    | clamp(((p >> 8) & 0xFF) + d) << 8 | clamp((p & 0xFF) + d);
        }
    }

    /** One single-channel box pass with a running sum along lines of len values, edges clamped. */
    private static void box(int[] src, int[] dst, int lines, int len, int lineStep, int step,
            int r) {
        int div = 2 * r + 1, last = len - 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep, sum = 0;
            for (int i = -r; i <= r; i++) {
                sum += src[base + Math.min(Math.max(i, 0), last) * step];
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = sum / div;
                sum += src[base + Math.min(i + r + 1, last) * step]
                        - src[base + Math.max(i - r, 0) * step];
            }
        }
    }

    private static int lum(int p) {
        return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
