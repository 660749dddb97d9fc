// Stand-in for the outside ad SDK's download listener (obfuscated naming scheme).
package n1;

public interface z_2 extends AppDownloadListener {
}
