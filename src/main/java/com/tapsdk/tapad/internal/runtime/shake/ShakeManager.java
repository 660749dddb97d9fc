package com.tapsdk.tapad.internal.runtime.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.json.JSONObject;

/**
 * Shake detection for "shake to open" ads. Config JSON: threshold (m/s^2 above gravity, default
 * 15), count (shakes needed, 1), interval_ms (least time between two counted shakes, 300). When
 * enough shakes are counted the core callback configured with it fires with the peak acceleration
 * x10 and the count, and counting starts over. Runs on the main thread.
 */
public final class ShakeManager implements SensorEventListener {
    private final SensorManager sensorManager;
    private float threshold = 15f;
    private int requiredCount = 1;
    private long intervalMs = 300L;
    private int callbackId = -1;
    private boolean started;
    private int count;
    private long lastShakeAt;
    private float peak;

    public ShakeManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void configureFromJson(String configJson, int callbackId) {
        this.callbackId = callbackId;
        try {
            JSONObject config = new JSONObject(configJson == null || configJson.isEmpty() ? "{}" : configJson);
            threshold = (float) config.optDouble("threshold", threshold);
            requiredCount = Math.max(1, config.optInt("count", requiredCount));
            intervalMs = Math.max(0L, config.optLong("interval_ms", intervalMs));
        } catch (Exception ignored) {
            // A bad config keeps the previous settings.
        }
        reset();
    }

    /** False without an accelerometer or a configured callback. */
    public boolean start() {
        if (started) {
            return true;
        }
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null || callbackId < 0) {
            return false;
        }
        started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        return started;
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
        reset();
    }

    public void reset() {
        count = 0;
        lastShakeAt = 0L;
        peak = 0f;
    }

    public boolean isStarted() {
        return started;
    }

    public void release() {
        stop();
        callbackId = -1;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float acceleration = (float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = SystemClock.elapsedRealtime();
        if (acceleration < threshold || (lastShakeAt > 0L && now - lastShakeAt < intervalMs)) {
            return;
        }
        lastShakeAt = now;
        peak = Math.max(peak, acceleration);
        if (++count >= requiredCount) {
            int shakes = count;
            int strength = (int) (peak * 10f);
            reset();
            DirichletRuntime.getInstance().triggerCallbackWithCoords(callbackId, strength, shakes);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
