/*
 * Empty abstract base type for shortcut pinning; declares no members.
 */
package com.tapsdk.tapad.internal.shortcut;

public abstract class ShortcutPinBase {
}
