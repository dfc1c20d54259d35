/*
 * A plain stand-in for Crashlytics, written for this project from its callers: the crash-report
 * kit that the app hands to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
