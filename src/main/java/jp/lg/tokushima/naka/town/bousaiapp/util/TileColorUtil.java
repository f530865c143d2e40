/*
 * Hands out tile color resource ids in a repeating cycle: three calls to get return tile_color_1,
 * tile_color_2 and tile_color_3, and the fourth wraps to tile_color_1. reset restarts the cycle at
 * the first color.
 */
package jp.lg.tokushima.naka.town.bousaiapp.util;

import jp.lg.tokushima.naka.town.bousaiapp.R;

public class TileColorUtil {
    public final int[] colors        = { R.color.tile_color_1,
                                         R.color.tile_color_2,
                                         R.color.tile_color_3 };
    public       int   currentColor  = 0;

    public int get() {
        int ret = colors[ currentColor++ ];
        if( currentColor == colors.length ) {
            currentColor = 0;
        }
        return ret;
    }

    public void reset() {
        currentColor = 0;
    }
}
