/*
 * Binds each DrillHistoryItem to one item_history row that shows its formatted date, its name and
 * its icon. Recycled rows are reused through a HistoryItemViewHolder kept in the view tag.
 */
package jp.lg.tokushima.naka.town.bousaiapp.bousaimap.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.bousaimap.utils.DateUtils;


/** 避難訓練の履歴ItemAdapter。 */
public class HistoryItemAdapter extends ArrayAdapter<DrillHistoryItem>  {

    public final LayoutInflater inflater;

    /**
     * The resource id passed to the superclass is never used for rows, because getView below
     * inflates item_history itself.
     */
    public HistoryItemAdapter(Context context, int resId, List<DrillHistoryItem> objects) {
        super(context, resId, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        HistoryItemViewHolder holder;
        // A new row is inflated, and its three child views are looked up once and stored in the
        // tag. A recycled row gets them back from the tag and skips the lookups.
        if (null == convertView) {
            view  = inflater.inflate(R.layout.item_history, parent, false);
            holder = new HistoryItemViewHolder();

            holder.dateView = view.findViewById(R.id.history_item_tvDate);
            holder.goalView = view.findViewById(R.id.history_item_tvGoal);
            holder.iconView = view.findViewById(R.id.history_item_iIcon);

            view.setTag(holder);
        } else {
            holder = (HistoryItemViewHolder)view.getTag();
        }

        final DrillHistoryItem item = getItem(position);
        holder.dateView.setText(DateUtils.formatSqliteDate(item.time));
        holder.goalView.setText(item.name);
        holder.iconView.setImageResource(item.icon);

        return view;
    }

}
