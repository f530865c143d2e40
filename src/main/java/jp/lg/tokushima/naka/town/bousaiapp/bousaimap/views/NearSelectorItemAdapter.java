/*
 * Binds NearFacility items to rows inflated from item_near_selector, keeping a NearItemViews
 * holder in each row's tag so recycled rows skip the findViewById lookups.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;


/**
 * NearSelectorリストアイテムアダプタ.
 *
 */
public class NearSelectorItemAdapter extends ArrayAdapter<NearFacility> {
    public final LayoutInflater inflater;

    /**
     * textViewResourceId is handed to ArrayAdapter, but getView never uses the default text view,
     * so NearSelectorFragment passes 0.
     */
    public NearSelectorItemAdapter(Context context, int textViewResourceId, List<NearFacility> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        NearItemViews holder;

        // A null convertView means there is no row to recycle, so a fresh row is inflated and its
        // holder is created once and attached as the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_near_selector, parent, false);

            holder = new NearItemViews();
            holder.nameView = convertView.findViewById(R.id.near_selector_item_tvName);
            holder.distanceView = convertView.findViewById(R.id.near_selector_item_tvDistance);
            holder.altitudeView = convertView.findViewById(R.id.near_selector_item_tvAltitude);
            holder.iconView = convertView.findViewById(R.id.near_selector_item_iIcon);

            convertView.setTag(holder);
        } else {
            holder = (NearItemViews) convertView.getTag();
        }

        // Every field is rewritten on each bind, including an empty altitude text, so a recycled
        // row never keeps a previous facility's values.
        NearFacility item = this.getItem(position);
        holder.nameView.setText(item.name);
        holder.distanceView.setText(item.distanceText);
        holder.altitudeView.setText(item.altitudeText);
        holder.iconView.setImageResource(item.iconResId);

        return convertView;
    }
}
