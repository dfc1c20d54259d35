/*
 * A plain stand-in for Fabric's Kit, written for this project from its callers: the kind of
 * service that Fabric.with takes. Crash reporting is a service this project does not reach.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
