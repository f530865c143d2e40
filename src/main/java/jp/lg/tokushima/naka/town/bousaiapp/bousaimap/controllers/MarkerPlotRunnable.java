package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers;

import com.google.android.gms.maps.model.LatLng;

import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.C;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views.MapFragment;
import jp.ne.gallenor.lib.G;

/**
 * Runs on the UI thread through the activity handler. It replots the current-position marker with
 * the latest heading, then cancels the debounce timer, ending its thread, and clears the reference.
 */
public class MarkerPlotRunnable implements Runnable {
    public final HeadingUpdateTask task;

    public MarkerPlotRunnable(HeadingUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Uses the same -99999.0 not-stored default as the activity. Without a stored position,
        // only the timer is cancelled and its reference cleared.
        double latitude = G.libPrefs.getDouble("lib_pref_sys_latitude", C.Defaults.DOUBLE_ON_PREF);
        double longitude = G.libPrefs.getDouble("lib_pref_sys_longitude", C.Defaults.DOUBLE_ON_PREF);
        if (latitude != C.Defaults.DOUBLE_ON_PREF && longitude != C.Defaults.DOUBLE_ON_PREF) {
            MapFragment fragment = (MapFragment) task.compass.activity.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
            if (fragment != null) {
                fragment.callJsPlotCurrentMarker(new LatLng(latitude, longitude), MapActivity.getHeading(task.compass.activity));
            }
        }
        if (task.compass.debounceTimer != null) {
            task.compass.debounceTimer.cancel();
        }
        CompassListener.setDebounceTimer(task.compass, null);
    }
}
