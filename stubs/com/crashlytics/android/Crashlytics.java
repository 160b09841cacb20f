// Stand-in written for this project: a crash-reporting kit of an outside service; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
