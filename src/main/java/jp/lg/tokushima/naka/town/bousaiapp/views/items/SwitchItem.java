/*
 * Describes one switch row, always with the grid_item_switch layout and a span of 1. SwitchHolder
 * writes isOn back when the switch is toggled, and isLast hides the row's separator bar.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.items;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.ne.gallenor.lib.models.grids.GridItem;

public class SwitchItem extends GridItem {

    public int     id;
    public String  code;
    public String  text;
    public boolean isOn;
    public boolean isLast;

    public SwitchItem( int id, String code, String text, boolean isOn, boolean isLast ) {
        super( id, R.layout.grid_item_switch, 1 );
        this.id     = id;
        this.code   = code;
        this.text   = text;
        this.isOn   = isOn;
        this.isLast = isLast;
    }
}
