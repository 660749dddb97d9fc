// Stand-in for the outside ad SDK's feed image (obfuscated naming scheme); the one image class
// the stand-in hands out, so it is the image of every scheme.
package n1;

public final class i0_2 implements csjsdk.NativeFeedImage {
    private final String imageUrl;
    private final int width;
    private final int height;

    i0_2(String imageUrl, int width, int height) {
        this.imageUrl = imageUrl;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
