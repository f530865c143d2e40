/*
 * Holds the data for one info menu cell. It passes id, layout id and span size to GridItem and
 * keeps the rest as public fields read by InfoMenuHolder. The layout_id selects the holder in
 * NakachoGridAdapter. A zero color leaves that color unchanged, and a zero left_image_id or
 * right_image_id hides that image.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.items;

import jp.ne.gallenor.lib.models.grids.GridItem;

public class InfoMenuItem extends GridItem {
    public String text;
    public String unread;
    public int    text_color;
    public int    bg_color;
    public int    left_image_id;
    public int    right_image_id;

    public InfoMenuItem( int    id,
                         int    layout_id,
                         int    span_size,
                         String text,
                         String unread,
                         int    text_color,
                         int    bg_color,
                         int    left_image_id,
                         int    right_image_id ) {
        super( id, layout_id, span_size );
        this.text           = text;
        this.unread         = unread;
        this.text_color     = text_color;
        this.bg_color       = bg_color;
        this.left_image_id  = left_image_id;
        this.right_image_id = right_image_id;
    }


}
