// Stand-in for the Fabric SDK (not served by any registry). Only the members the app calls: a kit
// is what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
