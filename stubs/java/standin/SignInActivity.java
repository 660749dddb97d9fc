/*
 * Stand-in for the sign-in service's app (not part of this project), which the SDK opens with the
 * intent action of its region to sign a player in. It shows the game's client id and the scopes
 * asked for, with two buttons: Allow asks the sign-in server (the base URL in the manifest
 * meta-data SDK_API_BASE_URL) for an authorization code for the player signed in to the service,
 * and answers RESULT_OK with extra "code" (or "error" if the server failed); Cancel answers
 * RESULT_CANCELED.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri request = Uri.parse("request://sign-in?" + getIntent().getStringExtra("data"));
        String clientId = request.getQueryParameter("client_id");
        String scopes = request.getQueryParameter("scopes");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text("Sign in to game " + clientId));
        layout.addView(text("It asks for: " + scopes.replace(",", ", ")));
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> authorize(clientId, scopes));
        layout.addView(allow);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        return view;
    }

    private void authorize(String clientId, String scopes) {
        new Thread(() -> {
            Intent result = new Intent();
            try {
                JSONObject body = new JSONObject().put("client_id", clientId).put("scopes", scopes);
                result.putExtra("code", post("/auth/v1/authorize", body).getString("code"));
            } catch (Exception e) {
                result.putExtra("error", "authorization failed: " + e);
            }
            runOnUiThread(() -> {
                setResult(RESULT_OK, result);
                finish();
            });
        }).start();
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        String base = meta != null && meta.getString("SDK_API_BASE_URL") != null
                ? meta.getString("SDK_API_BASE_URL") : "https://tapsdk.tapapis.cn";
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
