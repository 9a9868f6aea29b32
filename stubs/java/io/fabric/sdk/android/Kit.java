// Stand-in for the kit base type of the Fabric SDK (crash reporting), which is not to be had here.
package io.fabric.sdk.android;

public abstract class Kit {
}
