// Stand-in written for this project: a small working replacement for the Android Support
// RenderScript library (android.support.v8.renderscript), which cannot be had here; only the
// members the app calls.
package android.support.v8.renderscript;

/**
 * Gaussian blur (sigma = radius / 2.5 + 0.6) approximated by three box blurs, each a horizontal
 * and a vertical pass with a running sum and clamped edges, over all four channels.
 */
public class ScriptIntrinsicBlur {

    private Allocation input;
    private float radius = 5f;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation in) {
        input = in;
    }

    public void setRadius(float radius) {
        if (!(radius > 0f) || radius > 25f) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void forEach(Allocation out) {
        if (input == null) {
            throw new IllegalStateException("Input not set");
        }
        if (out.width != input.width || out.height != input.height) {
            throw new IllegalArgumentException("Output size does not match the input");
        }
        int w = out.width, h = out.height;
        if (out != input) {
            System.arraycopy(input.pixels, 0, out.pixels, 0, w * h);
        }
        int[] tmp = new int[w * h];
        for (int r : boxRadii(radius / 2.5f + 0.6f, 3)) {
            if (r == 0) {
                continue;
            }
            boxPass(out.pixels, tmp, h, w, w, 1, r);
            boxPass(tmp, out.pixels, w, h, 1, w, r);
        }
    }

    /** Radii of n box blurs whose sequence approximates a Gaussian of the given sigma. */
    private static int[] boxRadii(float sigma, int n) {
        double s2 = 12.0 * sigma * sigma;
        int wl = (int) Math.floor(Math.sqrt(s2 / n + 1));
        if (wl % 2 == 0) {
            wl--;
        }
        long m = Math.round((s2 - n * wl * wl - 4.0 * n * wl - 3.0 * n) / (-4.0 * wl - 4));
        int[] radii = new int[n];
        for (int i = 0; i < n; i++) {
            radii[i] = ((i < m ? wl : wl + 2) - 1) / 2;
        }
        return radii;
    }

    /** One box pass along lines of len pixels, each line starting at l * lineStep. */
    private static void boxPass(int[] src, int[] dst, int lines, int len, int lineStep, int step,
            int r) {
        int div = 2 * r + 1, half = div / 2, last = len - 1;
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + Math.min(Math.max(i, 0), last) * step];
                sa += p >>> 24;
                sr += (p >> 16) & 0xFF;
                sg += (p >> 8) & 0xFF;
                sb += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = ((sa + half) / div) << 24 | ((sr + half) / div) << 16
                        | ((sg + half) / div) << 8 | (sb + half) / div;
                int in = src[base + Math.min(i + r + 1, last) * step];
                int out = src[base + Math.max(i - r, 0) * step];
                sa += (in >>> 24) - (out >>> 24);
                sr += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                sg += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                sb += (in & 0xFF) - (out & 0xFF);
            }
        }
    }
}
