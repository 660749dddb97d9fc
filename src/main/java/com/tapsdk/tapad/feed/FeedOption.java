package com.tapsdk.tapad.feed;

/** How an express feed item is rendered; a size of 0 or less lets the item choose. */
public class FeedOption {
    public int expressWidth;
    public int expressHeight;
    public VideoOption videoOption;

    public static class Builder {
        public FeedOption build() {
            return new FeedOption();
        }
    }
}
