// Stand-in for the outside ad SDK's mediation privacy settings.
package csjmediation;

import java.util.List;

public interface MediationPrivacyConfig {
    List<String> getCustomAppList();

    List<String> getCustomDevImeis();

    boolean isLimitPersonalAds();

    boolean isProgrammaticRecommend();
}
