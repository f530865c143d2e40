/*
 * Shows a LinkedList of ListItem entries as one-line text rows that all use the same single-line
 * layout, and reports clicks on them to one OnItemClickListener. getItemViewType returns the
 * layout id that onCreateViewHolder then inflates. Each row view shares the adapter as its click
 * listener, and the listener maps the view back to a position through the RecyclerView kept
 * between attach and detach.
 */
package jp.ne.gallenor.lib.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import jp.ne.gallenor.lib.R;

/**
 * 一覧表示用のアダプタ
 */
public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Kept as a raw LinkedList holding the caller's own list, so reads are cast to ListItem.
     * get(position) on a LinkedList walks the nodes, so each lookup takes time in proportion to
     * the position.
     */
    public LinkedList items;
    public RecyclerView recyclerView = null;
    public ListAdapter.OnItemClickListener itemClickListener;

    /**
     * リスナ
     */
    public interface OnItemClickListener{
        public void onItemClick(ListAdapter parent, int position, ListItem item);
    }

    /**
     * リストアイテム
     */
    public static class ListItem {
        /**
         * Stored as given; nothing here checks that it is unique.
         */
        public int id;
        public String text;

        public ListItem(int uniqueId, String text) {
            this.id = uniqueId;
            this.text = text;
        }
    }

    public ListAdapter(LinkedList<ListItem> items){
        this.items = items;
    }

    @Override
    public int getItemCount(){
        if(this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position){
        // All rows have the same type, so any recycled holder can be rebound to any position.
        return R.layout.jp_ne_gallenor_lib_grid_item_list_single_line;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // Only the text is bound, and a null list leaves the holder unchanged.
        if (items != null) {
            ((ListHolder)holder).mTitle.setText(((ListItem) items.get(position)).text);
        }
    }

    @Override
    public void onClick(View v){
        // クリックリスナー
        if(recyclerView != null && itemClickListener != null){
            // One listener serves every row, so the position comes from the clicked view. Clicks
            // are ignored while detached, without a listener, or on a row with no position (being
            // removed or not yet laid out again).
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ListItem item = (ListItem) items.get(position);
            itemClickListener.onItemClick(this, position, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // All rows share this adapter as their listener, so onClick recovers the position from the
        // view.
        view.setOnClickListener(this);
        return new ListHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView){
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * リスナを登録する
     * @param listener リスナ
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
    }

    /**
     * リストのテキスト表示用Holder
     */
    public class ListHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;

        public ListHolder(View convertView){
            super(convertView);
            // The single-line layout inflated for every row must contain this id, the same one
            // GridAdapter uses for its checkbox.
            mTitle = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_text);
        }
    };
}
