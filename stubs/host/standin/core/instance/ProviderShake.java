/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): shake to open on a
 * self-rendered provider ad. A space of the mediation config may carry a "shake" policy
 * {"threshold", "count", "interval_ms"}, in the form of an own-network creative's; once the
 * provider's ad shows, the core listens through HostAPIImpl's shake commands as it does for the
 * own network (ClickActions), and a shake above the threshold sends the ad's presenter its click
 * request: an interstitial's and a splash's carry a "trigger", a reward's an "interaction_id" and
 * a "source_type". The presenter clicks the provider's action view, whose click comes back as the
 * provider's click event. A reward has one click request at a time, until its result comes back
 * as the provider's event 25 (sent; the id in its argument) or 23 (failed; the id in interaction_id).
 */
package standin.core.instance;

import org.json.JSONException;
import org.json.JSONObject;

import standin.core.MediationCore;

import java.util.concurrent.atomic.AtomicInteger;

final class ProviderShake {
    /** A shake's trigger (any positive one) and the reward's source type for it (a motion source, 2-9). */
    private static final int SHAKE = 2;
    private static final int CLICK_REQUEST_SENT = 25;
    private static final int CLICK_REQUEST_FAILED = 23;
    private static final AtomicInteger INTERACTIONS = new AtomicInteger();

    private final AdInstance ad;
    private final String format;
    /** The reward's click request awaiting its result (0: none). */
    private volatile int interaction;

    ProviderShake(AdInstance ad, String format) {
        this.ad = ad;
        this.format = format;
    }

    /** What the ad's clicks do: the shake policy of the space the load request asked for, if any. */
    static ClickActions actions(AdInstance ad, String format, String requestId) throws JSONException {
        String adType = "reward".equals(format) ? "RewardedAd" : "splash".equals(format) ? "SplashAd" : "InterstitialAd";
        JSONObject space = MediationCore.space(MediationCore.requestFacts(requestId).optLong("space_id"), adType);
        JSONObject policy = space == null ? null : space.optJSONObject("shake");
        return new ClickActions(ad, policy == null ? null : new JSONObject().put("shake", policy));
    }

    /** A shake above the threshold: the presenter gets its click request. */
    void shaken(int surface) throws JSONException {
        if (!"reward".equals(format)) {
            ad.surface(surface, "onProvider" + AdInstance.camel(format) + "ClickRequest",
                    new JSONObject().put("trigger", SHAKE));
        } else if (interaction == 0) {
            interaction = INTERACTIONS.incrementAndGet();
            ad.surface(surface, "onProviderClickRequest", new JSONObject().put("interaction_id", interaction)
                    .put("source_type", SHAKE));
        }
    }

    /** A provider event: the result of the reward's click request ends it. */
    void event(int kind, JSONObject event) {
        int id = kind == CLICK_REQUEST_SENT ? event.optInt("argument")
                : kind == CLICK_REQUEST_FAILED ? event.optInt("interaction_id") : 0;
        if (id != 0 && id == interaction) {
            interaction = 0;
        }
    }
}
