/*
 * Holds the data for one info list cell. It passes id, layout id and span size to GridItem and
 * keeps the rest as public fields read by InfoListHolder. The layout_id decides which holder
 * NakachoGridAdapter uses. A zero text_color, bg_color or right_image_id makes the holder skip
 * that setting.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.items;

import jp.ne.gallenor.lib.models.grids.GridItem;

public class InfoListItem extends GridItem {
    public String text;
    public String date;
    public String unread;
    public int    text_color;
    public int    bg_color;
    public int    right_image_id;

    public InfoListItem( int    id,
                         int    layout_id,
                         int    span_size,
                         String text,
                         String date,
                         String unread,
                         int    text_color,
                         int    bg_color,
                         int    right_image_id ) {
        super( id, layout_id, span_size );
        this.text           = text;
        this.date           = date;
        this.unread         = unread;
        this.text_color     = text_color;
        this.bg_color       = bg_color;
        this.right_image_id = right_image_id;
    }

}
