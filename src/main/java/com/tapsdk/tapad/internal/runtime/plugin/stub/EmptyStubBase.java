/*
 * Declares an empty abstract base class; subclasses inherit nothing from it.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

public abstract class EmptyStubBase {}
