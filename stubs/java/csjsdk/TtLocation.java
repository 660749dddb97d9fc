// Stand-in for the outside ad SDK's location value the publisher may hand it.
package csjsdk;

public interface TtLocation {
    double getLatitude();

    double getLongitude();
}
