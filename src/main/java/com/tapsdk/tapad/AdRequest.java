package com.tapsdk.tapad;

import java.util.UUID;

/** One own-network ad request: the space (placement) id and a fresh request id. */
public class AdRequest {
    public final long spaceId;
    public final String requestId;

    private AdRequest(Builder builder) {
        this.spaceId = builder.spaceId;
        this.requestId = UUID.randomUUID().toString();
    }

    public static class Builder {
        private long spaceId;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
