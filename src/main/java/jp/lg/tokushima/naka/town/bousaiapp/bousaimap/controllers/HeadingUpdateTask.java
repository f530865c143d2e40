/*
 * Runs on the debounce timer's thread and posts a MarkerPlotRunnable to the map activity's UI
 * handler, or does nothing while that handler is null.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.controllers;

import java.util.TimerTask;

public class HeadingUpdateTask extends TimerTask {
    public final CompassListener compass;

    public HeadingUpdateTask(CompassListener compass) {
        this.compass = compass;
    }

    @Override
    public void run() {
        if (MapActivity.getHandler(compass.activity) == null) {
            return;
        }

        MapActivity.getHandler(compass.activity).post(new MarkerPlotRunnable(this));
    }
}
