/*
 * Stand-in for the own network's ad server (part of StandInServer), which the ad core asks for an
 * own-network ad over the host's HTTP: POST /ad/v1/own {"space_id", "ad_type", "request_id"} is
 * answered with the space's own-network route of the mediation config, the whole object, and its
 * space's "double_window" (standin.core.instance.OwnNetworkRoutes), and its "image" {"url", "width", "height"}:
 * the creative's own, else the placeholder /ad/image.png with its real size; a space without one gets 404, a
 * route that names a "status" other than 200 gets that status (a server error). Each request is kept in
 * adRequests.
 */
package standin;

import standin.core.instance.OwnNetworkRoutes;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

final class AdServerRoutes {
    private AdServerRoutes() {
    }

    static void register(StandInServer server) {
        server.route("POST", "/ad/v1/own", false, request -> {
            server.adRequests.add(request.body);
            JSONObject route = OwnNetworkRoutes.find(request.body.getString("ad_type"), request.body.getLong("space_id"));
            if (route == null) {
                throw new StandInServer.Failure(404, "no_ad", "no ad for space " + request.body.getLong("space_id"));
            }
            int status = route.optInt("status", 200);
            if (status != 200) {
                throw new StandInServer.Failure(status, "server_error", "the ad server failed");
            }
            JSONObject creative = route.optJSONObject("creative");
            JSONObject image = creative == null ? null : creative.optJSONObject("image");
            return route.put("image", image != null ? image : placeholderImage());
        });
    }

    /** The placeholder image, the image of an ad that has none of its own, with its real size. */
    private static JSONObject placeholderImage() throws IOException, JSONException {
        BufferedImage image = ImageIO.read(new File(StandInServer.AD_IMAGE));
        return new JSONObject().put("url", "/ad/image.png").put("width", image.getWidth()).put("height", image.getHeight());
    }
}
