/*
 * Empty abstract class with no members, so it declares nothing for subclasses.
 */
package com.tapsdk.tapad.internal.runtime.view;

public abstract class ViewMarker {
}
