/*
 * Binds one InfoMenuItem onto a menu row with text, an unread label, an optional background color
 * and optional left and right images. The constructor finds the child views once. setItem, called
 * by NakachoGridAdapter on each bind, copies the item's fields into them. A null item leaves the
 * row unchanged.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.InfoMenuItem;

public class InfoMenuHolder extends RecyclerView.ViewHolder {

    public RelativeLayout layout;
    public TextView       textView;
    public TextView       unreadView;
    public ImageView      leftImage;
    public ImageView      rightImage;

    public InfoMenuHolder( View  view ) {
        super( view );
        layout     = view.findViewById( R.id.grid_item_info_menu_layout );
        textView   = view.findViewById( R.id.grid_item_info_menu_text );
        unreadView = view.findViewById( R.id.grid_item_info_menu_unread );
        leftImage  = view.findViewById( R.id.grid_item_info_menu_left_image );
        rightImage = view.findViewById( R.id.grid_item_info_menu_right_image );
    }

    public void setItem( InfoMenuItem item ) {
        if( item != null ) {
            textView.setText( item.text );
            // The label is always set, even to empty, so a recycled row drops any earlier unread
            // text.
            if( item.unread != null && !item.unread.isEmpty() ) {
                unreadView.setText( item.unread );
            } else {
                unreadView.setText( "" );
            }

            // A text_color of 0 keeps the current color; any other value colors both the text and
            // the unread label.
            if( item.text_color != 0 ) {
                textView.setTextColor( item.text_color );
                unreadView.setTextColor( item.text_color );
            }
            // A bg_color of 0 leaves the background untouched.
            if( item.bg_color != 0 ) {
                layout.setBackgroundColor( item.bg_color );
            }
            // Each side is handled on its own: an id of 0 hides that image and removes its space.
            // For example, a left id with a right id of 0 shows only the left icon.
            if( item.left_image_id == 0 ) {
                leftImage.setVisibility( View.GONE );
            } else {
                leftImage.setVisibility( View.VISIBLE );
                leftImage.setImageResource( item.left_image_id );
            }
            if( item.right_image_id == 0 ) {
                rightImage.setVisibility( View.GONE );
            } else {
                rightImage.setVisibility( View.VISIBLE );
                rightImage.setImageResource( item.right_image_id );
            }
        }
    }

}
