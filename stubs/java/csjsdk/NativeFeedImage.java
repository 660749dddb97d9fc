// Stand-in for the outside ad SDK's feed image (readable naming scheme).
package csjsdk;

public interface NativeFeedImage extends n1.NativeFeedImage {
}
