// Stand-in for the outside ad SDK's stored start configuration (obfuscated naming scheme): the
// app id the SDK was started with.
package n1;

public class r_2 {
    protected String appId;

    public String getAppId() {
        return appId == null ? "" : appId;
    }
}
