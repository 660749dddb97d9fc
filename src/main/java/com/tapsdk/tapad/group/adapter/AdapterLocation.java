/*
 * A latitude and longitude pair, both doubles.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterLocation {
    double getLatitude();

    double getLongitude();
}
