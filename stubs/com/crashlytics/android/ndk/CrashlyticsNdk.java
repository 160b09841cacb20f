// Stand-in written for this project: the native crash-reporting kit of an outside service; it reports nothing.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
