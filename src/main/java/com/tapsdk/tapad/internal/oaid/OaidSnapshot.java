/*
 * Holds three OAIDs, with null turned into "", and changes them only by returning a new snapshot.
 * withProviderOaids replaces the MSA and manufacturer values together, and withDeveloperOaid
 * replaces the developer one. Only the developer OAID has a getter here.
 */
package com.tapsdk.tapad.internal.oaid;

/** The developer's OAID and the two provider OAIDs at one moment; immutable. */
public final class OaidSnapshot {
    private final String developerOaid;
    private final String msaOaid;
    private final String manufacturerOaid;

    public OaidSnapshot(String developerOaid, String msaOaid, String manufacturerOaid) {
        this.developerOaid = developerOaid == null ? "" : developerOaid;
        this.msaOaid = msaOaid == null ? "" : msaOaid;
        this.manufacturerOaid = manufacturerOaid == null ? "" : manufacturerOaid;
    }

    public String getDeveloperOaid() {
        return developerOaid;
    }

    public OaidSnapshot withProviderOaids(String msa, String manufacturer) {
        return new OaidSnapshot(developerOaid, msa, manufacturer);
    }

    public OaidSnapshot withDeveloperOaid(String developer) {
        return new OaidSnapshot(developer, msaOaid, manufacturerOaid);
    }
}
