/*
 * Holds an image's URL and pixel size; the JSON constructor fills any missing field with an empty
 * URL or a zero size.
 */
package com.tapsdk.tapad.model.entities;

import org.json.JSONObject;

public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;

    public ImageInfo() {
    }

    public ImageInfo(JSONObject json) {
        imageUrl = json.optString("image_url", "");
        width = json.optInt("width", 0);
        height = json.optInt("height", 0);
    }
}
