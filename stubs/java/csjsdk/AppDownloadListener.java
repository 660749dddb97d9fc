// Stand-in for the outside ad SDK's download listener (readable naming scheme); the same
// listener as n1.AppDownloadListener.
package csjsdk;

public interface AppDownloadListener extends n1.AppDownloadListener {
}
