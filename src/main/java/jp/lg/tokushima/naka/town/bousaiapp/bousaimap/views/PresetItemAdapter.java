package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;


/**
 * Presetリストアイテムアダプタ.
 *
 */
public class PresetItemAdapter extends ArrayAdapter<PresetItem> {
    public final LayoutInflater inflater;

    /**
     * The resource id passed in is not used, because getView inflates item_preset itself.
     */
    public PresetItemAdapter(Context context, int textViewResourceId, List<PresetItem> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PresetItemViews holder;

        // A holder is created only for a newly inflated row and is reused through the tag
        // afterwards.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_preset, parent, false);

            holder = new PresetItemViews();
            holder.nameView = convertView.findViewById(R.id.preset_item_tvName);

            convertView.setTag(holder);
        } else {
            holder = (PresetItemViews) convertView.getTag();
        }

        PresetItem item = this.getItem(position);
        // The name is set on every bind so recycled rows show the current preset.
        holder.nameView.setText(item.name);

        return convertView;
    }
}
