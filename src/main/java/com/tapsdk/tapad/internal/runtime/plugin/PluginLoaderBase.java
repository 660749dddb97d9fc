/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

public abstract class PluginLoaderBase {
}
