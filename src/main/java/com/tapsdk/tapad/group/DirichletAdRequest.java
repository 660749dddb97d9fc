/*
 * Holds the immutable parameters of one ad request, built through a Builder and writable to an
 * Android Parcel. The Builder carries defaults: each express size is -1, slideInternal is 30,
 * other numbers are 0 and strings are null. build() copies those values into final fields.
 * writeToParcel and the Parcel constructor handle the same twelve fields in the same order,
 * because a Parcel stores values by position, not by name.
 */
package com.tapsdk.tapad.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

/**
 * 聚合广告请求参数。
 */
@KeepForSdk
public final class DirichletAdRequest implements Parcelable {

    public final long spaceId;
    public final String extra1;
    public final String userId;
    public final String rewardName;
    public final int rewardAmount;
    public final String query;
    public final int expressViewAcceptedWidth;
    public final int expressViewAcceptedHeight;
    public final int expressImageAcceptedWidth;
    public final int expressImageAcceptedHeight;
    public final long minaId;
    public final int slideInternal;

    /**
     * Reads fields by position in exactly writeToParcel's order. Reordering, adding or removing a
     * field on only one side shifts every later read, and can also mix up longs, ints and strings.
     * Example: a request with spaceId 7 and rewardAmount 10 round-trips to the same values only
     * while both lists match.
     */
    private DirichletAdRequest(Parcel in) {
        this.spaceId = in.readLong();
        this.extra1 = in.readString();
        this.userId = in.readString();
        this.rewardName = in.readString();
        this.rewardAmount = in.readInt();
        this.query = in.readString();
        this.expressViewAcceptedWidth = in.readInt();
        this.expressViewAcceptedHeight = in.readInt();
        this.expressImageAcceptedWidth = in.readInt();
        this.expressImageAcceptedHeight = in.readInt();
        this.minaId = in.readLong();
        this.slideInternal = in.readInt();
    }

    /**
     * Copies the builder's current values, so later setter calls on the same Builder do not change
     * an already built request.
     */
    private DirichletAdRequest(Builder builder) {
        this.spaceId = builder.spaceId;
        this.extra1 = builder.extra1;
        this.userId = builder.userId;
        this.rewardName = builder.rewardName;
        this.rewardAmount = builder.rewardAmount;
        this.query = builder.query;
        this.expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        this.expressViewAcceptedHeight = builder.expressViewAcceptedHeight;
        this.expressImageAcceptedWidth = builder.expressImageAcceptedWidth;
        this.expressImageAcceptedHeight = builder.expressImageAcceptedHeight;
        this.minaId = builder.minaId;
        this.slideInternal = builder.slideInternal;
    }

    /**
     * Android's Parcelable machinery finds this public static field named CREATOR to rebuild
     * requests; newArray only allocates an empty typed array.
     */
    public static final Creator<DirichletAdRequest> CREATOR = new Creator<DirichletAdRequest>() {
        @Override
        public DirichletAdRequest createFromParcel(Parcel in) {
            return new DirichletAdRequest(in);
        }

        @Override
        public DirichletAdRequest[] newArray(int size) {
            return new DirichletAdRequest[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.spaceId);
        // Parcel.writeString accepts null, and readString returns it as null, so unset string
        // fields survive the round trip.
        dest.writeString(this.extra1);
        dest.writeString(this.userId);
        dest.writeString(this.rewardName);
        dest.writeInt(this.rewardAmount);
        dest.writeString(this.query);
        dest.writeInt(this.expressViewAcceptedWidth);
        dest.writeInt(this.expressViewAcceptedHeight);
        dest.writeInt(this.expressImageAcceptedWidth);
        dest.writeInt(this.expressImageAcceptedHeight);
        dest.writeLong(this.minaId);
        dest.writeInt(this.slideInternal);
    }

    @KeepForSdk
    public static final class Builder {
        private long spaceId;
        private String extra1;
        private String userId;
        private String rewardName;
        private int rewardAmount;
        private String query;
        /**
         * -1 marks an express size the caller has not set. Each withExpress setter replaces the
         * width and height of its pair together.
         */
        private int expressViewAcceptedWidth = -1;
        private int expressViewAcceptedHeight = -1;
        private int expressImageAcceptedWidth = -1;
        private int expressImageAcceptedHeight = -1;
        private long minaId;
        /**
         * Defaults to 30 unless withSlideInternal is called; no setter validates its value.
         */
        private int slideInternal = 30;

        /**
         * Can be called repeatedly, and each call produces a new, independent request.
         */
        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }

        /**
         * No range check: zero or negative sizes are stored as given, including -1.
         */
        public Builder withExpressImageAcceptedSize(int expressImageAcceptedWidth, int expressImageAcceptedHeight) {
            this.expressImageAcceptedWidth = expressImageAcceptedWidth;
            this.expressImageAcceptedHeight = expressImageAcceptedHeight;
            return this;
        }

        public Builder withExpressViewAcceptedSize(int expressViewAcceptedWidth, int expressViewAcceptedHeight) {
            this.expressViewAcceptedWidth = expressViewAcceptedWidth;
            this.expressViewAcceptedHeight = expressViewAcceptedHeight;
            return this;
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withSlideInternal(int slideInternal) {
            this.slideInternal = slideInternal;
            return this;
        }

        /**
         * spaceId stays 0 when this setter is never called, and nothing in this class rejects that
         * value.
         */
        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
