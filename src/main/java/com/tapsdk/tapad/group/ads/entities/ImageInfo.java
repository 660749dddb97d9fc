/*
 * Plain holder for an image's URL, width and height.
 */
package com.tapsdk.tapad.group.ads.entities;

public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;
}
