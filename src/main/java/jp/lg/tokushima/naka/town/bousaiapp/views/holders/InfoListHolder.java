/*
 * Binds one InfoListItem onto a row with text, a date, an unread label, an optional background
 * color and an optional right image. The constructor looks up the child views once. setItem,
 * called by NakachoGridAdapter on each bind, copies the item's fields into those views. A null
 * item leaves the row unchanged.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.InfoListItem;

public class InfoListHolder extends RecyclerView.ViewHolder {

    public RelativeLayout layout;
    public TextView       textView;
    public TextView       dateView;
    public TextView       unreadView;
    public ImageView      rightImage;

    public InfoListHolder( View  view ) {
        super( view );
        layout     = view.findViewById( R.id.grid_item_info_list_layout );
        textView   = view.findViewById( R.id.grid_item_info_list_text );
        dateView   = view.findViewById( R.id.grid_item_info_list_date );
        unreadView = view.findViewById( R.id.grid_item_info_list_unread );
        rightImage = view.findViewById( R.id.grid_item_info_list_right_image );
    }

    public void setItem( InfoListItem item ) {
        if( item != null ) {
            textView.setText( item.text );
            dateView.setText( item.date );

            // A text_color of 0 keeps the current color; any other value is applied to both the
            // text and the date.
            if( item.text_color != 0 ) {
                textView.setTextColor( item.text_color );
                dateView.setTextColor( item.text_color );
            }
            // The label is always set, even to empty, so a reused row does not show the count of
            // its previous item.
            if( item.unread != null && !item.unread.isEmpty() ) {
                unreadView.setText( item.unread );
            } else {
                unreadView.setText( "" );
            }

            if( item.bg_color != 0 ) {
                layout.setBackgroundColor( item.bg_color );
            }
            // An id of 0 means no image, and GONE also frees its space. A non-zero id makes the
            // view visible again before setting the image.
            if( item.right_image_id == 0 ) {
                rightImage.setVisibility( View.GONE );
            } else {
                rightImage.setVisibility( View.VISIBLE );
                rightImage.setImageResource( item.right_image_id );
            }
        }
    }

}
