/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.tapsdk.tapad.internal.runtime;

public abstract class j_2 {
}
