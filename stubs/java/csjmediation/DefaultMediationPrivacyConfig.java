// Stand-in for the outside ad SDK's default mediation privacy settings: nothing extra, ads
// personalised.
package csjmediation;

import java.util.Collections;
import java.util.List;

public class DefaultMediationPrivacyConfig implements MediationPrivacyConfig {
    @Override
    public List<String> getCustomAppList() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getCustomDevImeis() {
        return Collections.emptyList();
    }

    @Override
    public boolean isLimitPersonalAds() {
        return false;
    }

    @Override
    public boolean isProgrammaticRecommend() {
        return true;
    }
}
