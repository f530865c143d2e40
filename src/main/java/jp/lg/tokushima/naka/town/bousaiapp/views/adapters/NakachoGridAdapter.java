/*
 * Extends GridAdapter with three extra cell kinds: info list rows, info menu rows and switch rows.
 * Both overrides treat a layout resource id as the cell kind. onCreateViewHolder inflates the
 * viewType as a layout and picks the matching holder. onBindViewHolder reads the item's layoutId,
 * casts the holder and item to match, and calls the holder's setItem. Any other layout, and
 * binding while the item list is null, falls through to the base class.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.views.holders.InfoListHolder;
import jp.lg.tokushima.naka.town.bousaiapp.views.holders.InfoMenuHolder;
import jp.lg.tokushima.naka.town.bousaiapp.views.holders.SwitchHolder;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.InfoListItem;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.InfoMenuItem;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.SwitchItem;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.views.adapters.GridAdapter;

public class NakachoGridAdapter extends GridAdapter {

    public NakachoGridAdapter( ArrayList<? super GridItem> items ) {
        super( items );
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
        if( mGridItems != null ) {
            // The casts below hold only when the holder was created for the same layout id that
            // the item carries; a mismatch throws ClassCastException.
            int layout = ((GridItem) mGridItems.get( position )).layoutId;
            if( layout == R.layout.grid_item_info_list ) {
                ((InfoListHolder) holder).setItem( (InfoListItem) mGridItems.get( position ) );
                return;
            } else if( layout == R.layout.grid_item_info_menu ) {
                ((InfoMenuHolder) holder).setItem( (InfoMenuItem) mGridItems.get( position ) );
                return;
            } else if( layout == R.layout.grid_item_switch ) {
                ((SwitchHolder) holder).setItem( (SwitchItem) mGridItems.get( position ) );
                return;
            }
        }
        super.onBindViewHolder( holder, position );
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        View v = LayoutInflater.from( parent.getContext() ).inflate( viewType, parent, false );
        // Clicks on the three local cell kinds go to this adapter, which GridAdapter makes a
        // View.OnClickListener.
        v.setOnClickListener( this );
        if( viewType == R.layout.grid_item_info_list ) {
            return new InfoListHolder( v );
        } else if( viewType == R.layout.grid_item_info_menu ) {
            return new InfoMenuHolder( v );
        } else if( viewType == R.layout.grid_item_switch ){
            return new SwitchHolder( v );
        } else {
            return super.onCreateViewHolder( parent, viewType );
        }
    }

}
