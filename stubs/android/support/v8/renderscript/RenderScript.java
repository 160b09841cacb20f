// Stand-in written for this project: a small working replacement for the Android Support
// RenderScript library (android.support.v8.renderscript), which cannot be had here; only the
// members the app calls.
package android.support.v8.renderscript;

import android.content.Context;

/** A context object; the blur runs in plain Java, so there is nothing native to set up. */
public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        // Nothing native to release.
    }
}
