// Stand-in written for this project: a small working replacement for the Android Support
// RenderScript library (android.support.v8.renderscript), which cannot be had here; only the
// members the app calls.
package android.support.v8.renderscript;

/** The element type of an allocation; here always packed 8-bit ARGB. */
public class Element {

    Element() {
    }
}
