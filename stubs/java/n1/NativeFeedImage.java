// Stand-in for the outside ad SDK's feed image (readable naming scheme).
package n1;

public interface NativeFeedImage {
    String getImageUrl();

    int getWidth();

    int getHeight();
}
