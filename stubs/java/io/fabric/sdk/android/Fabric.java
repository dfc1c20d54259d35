/*
 * A plain stand-in for Fabric, written for this project from its callers: with(context, kits)
 * only keeps the kits it is given, so the app starts without the crash-report service.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
