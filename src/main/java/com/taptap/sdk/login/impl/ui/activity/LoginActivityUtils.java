/*
 * Declares an empty public final class with no fields or methods.
 */
package com.taptap.sdk.login.impl.ui.activity;

public final class LoginActivityUtils {
}
