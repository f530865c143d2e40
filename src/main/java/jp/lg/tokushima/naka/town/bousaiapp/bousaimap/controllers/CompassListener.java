/*
 * Turns accelerometer and magnetic-field readings into a sixteen-point compass direction. When
 * that direction changes, it stores the direction on the map activity and asks for a delayed
 * replot of the current-position marker. Each sensor event updates the matching stored reading,
 * and once both kinds are held, every event recomputes the azimuth. Bursts of changes are merged:
 * each change restarts a 150 ms timer whose HeadingUpdateTask hands the replot to the activity's
 * UI handler.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;

import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;

public class CompassListener implements SensorEventListener {
    /**
     * Latest magnetic-field reading, or null before the first such event; no heading is computed
     * until both readings are non-null.
     */
    public float[] geomagneticValues;
    public float[] accelerometerValues;
    /**
     * Timer of the pending replot, or null when none is pending; it is replaced on each heading
     * change and cleared by the replot itself.
     */
    public Timer debounceTimer;
    public final MapActivity activity;

    public CompassListener(MapActivity activity) {
        this.activity = activity;
        this.geomagneticValues = null;
        this.accelerometerValues = null;
        this.debounceTimer = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        int heading;

        if (event == null) return;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Stores a copy, so the kept reading does not depend on the event's array after
                // this callback returns.
                accelerometerValues = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagneticValues = event.values.clone();
                break;
            default:
                // Events from any other sensor type are ignored without recomputing.
                return;
        }

        if (geomagneticValues != null && accelerometerValues != null) {
            float[] rotationMatrix = new float[16];
            float[] inclinationMatrix = new float[16];
            float[] rotation = new float[16];
            float[] attitude = new float[3];
            SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, geomagneticValues);
            // Maps X to X and Y to Z before taking the orientation, so the azimuth is measured for
            // a device held upright rather than lying flat.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotation);
            SensorManager.getOrientation(rotation, attitude);
            // Example: azimuth -0.5 rad becomes 331, which falls in 326.25..348.75 and gives NNW.
            // Since direction is whole degrees, 11 still counts as N and 12 as NNE.
            int direction = toDirection(attitude[0]);
            // 16方位に変換する
            if (direction >= 348.75 || direction < 11.25) heading = C.MarkerDirection.N;
            else if (direction >= 11.25 && direction < 33.75) heading = C.MarkerDirection.NNE;
            else if (direction >= 33.75 && direction < 56.25) heading = C.MarkerDirection.NE;
            else if (direction >= 56.25 && direction < 78.75) heading = C.MarkerDirection.ENE;
            else if (direction >= 78.75 && direction < 101.25) heading = C.MarkerDirection.E;
            else if (direction >= 101.25 && direction < 123.75) heading = C.MarkerDirection.ESE;
            else if (direction >= 123.75 && direction < 146.25) heading = C.MarkerDirection.SE;
            else if (direction >= 146.25 && direction < 168.75) heading = C.MarkerDirection.SSE;
            else if (direction >= 168.75 && direction < 191.25) heading = C.MarkerDirection.S;
            else if (direction >= 191.25 && direction < 213.75) heading = C.MarkerDirection.SSW;
            else if (direction >= 213.75 && direction < 236.25) heading = C.MarkerDirection.SW;
            else if (direction >= 236.25 && direction < 258.75) heading = C.MarkerDirection.WSW;
            else if (direction >= 258.75 && direction < 281.25) heading = C.MarkerDirection.W;
            else if (direction >= 281.25 && direction < 303.75) heading = C.MarkerDirection.WNW;
            else if (direction >= 303.75 && direction < 326.25) heading = C.MarkerDirection.NW;
            else if (direction >= 326.25 && direction < 348.75) heading = C.MarkerDirection.NNW;
            else heading = C.MarkerDirection.UNKNOWN;
            // 方向が変わっている場合は現在地マーカーの更新を予約する
            if (heading != MapActivity.getHeading(activity)) {
                // The heading is stored before the timer is set, so the later replot reads it. An
                // unchanged sector skips both steps, so small turns inside one sector cause no
                // replot.
                MapActivity.setHeading(activity, heading);
                scheduleHeadingUpdate();
            }
        }
    }

    // 方位角（ラジアン）を0～359度に変換する
    public final int toDirection(float val) {
        // getOrientation gives the azimuth in -π..π radians, and 360 is added to negatives so the
        // result lands in 0..359, e.g. -0.5 rad → -28.65 + 360 = 331.35 → floor 331.
        double direction;
        if (val >= 0) {
            direction = Math.toDegrees(val);
        } else {
            direction = Math.toDegrees(val) + 360;
        }
        return (int) Math.floor(direction);
    }

    // 連続した更新をまとめるため、150ms後に現在地マーカーを更新する
    public final void scheduleHeadingUpdate() {
        // Cancelling the old timer drops its unrun task. With changes at 0 ms and 100 ms, only the
        // second leads to a replot, at about 250 ms.
        if (debounceTimer != null) {
            debounceTimer.cancel();
        }
        // A fresh timer with a daemon thread is needed because a cancelled Timer cannot schedule
        // again.
        debounceTimer = new Timer(true);
        debounceTimer.schedule(new HeadingUpdateTask(this), 150);
    }

    /**
     * Lets MarkerPlotRunnable clear the field once the replot has run; returns the value it
     * stored.
     */
    public static Timer setDebounceTimer(CompassListener compass, Timer timer) {
        compass.debounceTimer = timer;
        return timer;
    }
}
