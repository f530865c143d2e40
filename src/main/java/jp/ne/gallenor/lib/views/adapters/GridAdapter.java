/*
 * Binds a list of GridItem models to RecyclerView rows, and each item's layoutId serves both as
 * the view type and as the layout resource to inflate. onCreateViewHolder inflates that layout and
 * picks a holder class from it. onBindViewHolder uses the same id to cast the holder and the item
 * and hands the item to the holder's setItem, so both if-chains must list the same ids with the
 * same holder types. Every row view shares this adapter as its click listener, which maps the
 * clicked view back to a position and reports it to one OnItemClickListener. Checkbox rows write
 * their checked state back into the shared item list.
 */
package jp.ne.gallenor.lib.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.models.grids.CheckboxItem;
import jp.ne.gallenor.lib.models.grids.EventItem;
import jp.ne.gallenor.lib.models.grids.GridItem;
import jp.ne.gallenor.lib.models.grids.IconWithTextItem;
import jp.ne.gallenor.lib.models.grids.ListImageItem;
import jp.ne.gallenor.lib.models.grids.ListItem;
import jp.ne.gallenor.lib.models.grids.TextItem;
import jp.ne.gallenor.lib.models.grids.TextWithUrlItem;
import jp.ne.gallenor.lib.utils.LogUtils;
import jp.ne.gallenor.lib.views.holders.IconWithTextHolder;
import jp.ne.gallenor.lib.views.holders.ListImageHolder;
import jp.ne.gallenor.lib.views.holders.TextHolder;

/**
 * Grid用のアダプタ
 * tile, lineを想定
 */
public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * LAYOUT_TILE and SIZE_FULL are both 6, and LAYOUT_LINE, SIZE_MINI and SIZE_LINE are all 1, so
     * one of these values alone does not tell which constant it came from.
     */
    public static final int LAYOUT_LINE = 1;    // line
    public static final int LAYOUT_TILE = 6;    // tile

    public static final int SIZE_FULL = 6; // tile full
    public static final int SIZE_HALF = 3; // tile half
    public static final int SIZE_NORMAL = 2; // tile normal
    public static final int SIZE_MINI = 1;  // tile mini
    public static final int SIZE_LINE = 1;  // line

    // リスナ
    public interface OnItemClickListener{
        /**
         * Called from onClick with the clicked row's adapter position and the item at that index
         * in the list.
         */
        public void onItemClick(GridAdapter parent, int position, GridItem item);
    }

    /**
     * Set while the adapter is attached to a RecyclerView and null otherwise; onClick needs it to
     * turn a clicked view into a position.
     */
    public RecyclerView recyclerView = null;
    /**
     * Holds the caller's list itself, so the caller's changes show up here once RecyclerView is
     * told about them. Because of the wildcard, reads come back as Object and are cast to
     * GridItem, and a non-GridItem element throws ClassCastException. A null list is allowed and
     * reads as empty.
     */
    protected ArrayList<? super GridItem> mGridItems;
    public OnItemClickListener itemClickListener;

    public GridAdapter(ArrayList<? super GridItem> items){
        this.mGridItems = items;
    }

    @Override
    public int getItemCount(){
        if(mGridItems != null) {
            return mGridItems.size();
        }

        return 0;
    }

    @Override
    public int getItemViewType(int position){
        if(mGridItems != null) {
            // The item's layoutId becomes the view type, so rows with the same layout share
            // recycled holders, and onCreateViewHolder receives the id as the layout to inflate.
            GridItem item = (GridItem) mGridItems.get(position);
            return item.layoutId;
        }
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        if (mGridItems != null) {
            GridItem item = (GridItem) mGridItems.get(position);
            int layoutId = item.layoutId;
            // Each branch must match the holder that onCreateViewHolder builds for the same id, or
            // the holder cast fails, and the item must be of the type the branch casts it to. Both
            // square icon layouts and the single-line icon layout use IconWithTextHolder.
            if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_square_icon || layoutId == R.layout.jp_ne_gallenor_lib_grid_item_square_icon_hang){
                ((IconWithTextHolder)holder).setItem((IconWithTextItem) mGridItems.get(position));
            } else if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_icon){
                ((IconWithTextHolder)holder).setItem((IconWithTextItem) mGridItems.get(position));
            } else if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list_single_line || layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_sub){
                // The two instanceof checks are separate ifs, so an item of both types is set
                // twice, with the TextItem call last. An item of neither type leaves the holder
                // showing its previous content.
                if(mGridItems.get(position) instanceof TextWithUrlItem){
                    ((TextHolder)holder).setItem((TextWithUrlItem) mGridItems.get(position));
                }
                if(mGridItems.get(position) instanceof TextItem){
                    ((TextHolder)holder).setItem((TextItem) mGridItems.get(position));
                }
            } else if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list_checkbox){
                ((CheckboxHolder)holder).setItem((CheckboxItem) mGridItems.get(position));
            } else if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list_event){
                ((EventHolder)holder).setItem((EventItem) mGridItems.get(position));
            } else if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list
                    || layoutId ==R.layout.jp_ne_gallenor_lib_grid_item_list_center
                    || layoutId ==R.layout.jp_ne_gallenor_lib_grid_item_list_learge
                    || layoutId ==R.layout.jp_ne_gallenor_lib_grid_item_list_learge_center){
                ((ListHolder)holder).setItem((ListItem) mGridItems.get(position));
            } else if(layoutId == R.layout.jp_ne_gallenor_lib_grid_item_list_image){
                ((ListImageHolder)holder).setItem((ListImageItem) mGridItems.get(position));
            } else {
                // An unmatched id only logs, and the holder keeps whatever it showed before.
                LogUtils.e( "unknown layout = " + layoutId );
            }
        }
    }

    @Override
    public void onClick(View v){
        // Logs before any check, so even clicks that are then ignored are logged.
        LogUtils.dMethodName();

        // クリックリスナー
        if(recyclerView != null && itemClickListener != null){
            // The single listener is shared by every row, so the position is looked up from the
            // clicked view. A row with no position (being removed or not yet laid out again) is
            // ignored.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The position comes from the RecyclerView, so it matches this list only if every
            // change to mGridItems has been reported to the adapter.
            GridItem item = (GridItem) mGridItems.get(position);
            itemClickListener.onItemClick(this, position, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // viewType is a layout resource id taken from an item's layoutId, so it is inflated
        // directly. attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // All rows share this adapter as their listener, which is why onClick has to look up the
        // position from the view.
        view.setOnClickListener(this);

        if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_square_icon || viewType == R.layout.jp_ne_gallenor_lib_grid_item_square_icon_hang){
            return new IconWithTextHolder(view);
        } else if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_icon){
            return new IconWithTextHolder(view);
        } else if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_single_line || viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_single_line_sub){
            return new TextHolder(view);
        } else if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_checkbox){
            return new CheckboxHolder(view);
        } else if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_event){
            return new EventHolder(view);
        } else if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_list
                || viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_center
                || viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_learge
                || viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_learge_center){
            return new ListHolder(view);
        } else if(viewType == R.layout.jp_ne_gallenor_lib_grid_item_list_image){
            return new ListImageHolder(view);
        } else {
            LogUtils.e( "unknown layout = " + viewType );
        }
        // Reached only for an unknown layout: the view has already been inflated and the error
        // logged, and null is returned in place of a holder.
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView){
        super.onDetachedFromRecyclerView(recyclerView);
        // Clearing it makes onClick ignore clicks once the adapter is detached.
        this.recyclerView = null;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
    }

    /**
     * リスト Holder
      */
    public class ListHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public ImageView leftImage;
        public RelativeLayout layout;
        public ImageView rightImage;
        public View borderBottom;

        /**
         * The views are looked up once when the holder is created and reused each time setItem
         * rebinds it to another item.
         */
        public ListHolder(View convertView){
            super(convertView);
            text = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_text);
            leftImage = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_left_image);
            layout = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_layout);
            rightImage = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_right_image);
            borderBottom = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_border_bottom);

        }

        /**
         * アイテムを設定する
         * @param item
         */
        public void setItem(ListItem item) {
            // A null item leaves every view as it was. Otherwise 0 means "not set": text colour,
            // background and image backgrounds are applied only when non-zero. With 0, a reused
            // holder keeps the colour from the item it showed before, and a fully transparent
            // colour (value 0) can't be applied.
            if (item != null){
                // 文字色
                if (item.text_color != 0){
                    text.setTextColor(item.text_color);
                }

                // 背景色
                if (item.bg_color != 0){
                    layout.setBackgroundColor(item.bg_color);
                }

                // 左画像
                if (item.left_image_id != 0){
                    // Both images are shown or hidden on every bind, so a reused row never keeps
                    // the previous item's image. GONE also frees the space the image would take.
                    leftImage.setVisibility(View.VISIBLE);
                    leftImage.setImageResource(item.left_image_id);
                }else{
                    leftImage.setVisibility(View.GONE);
                }

                // 右画像
                if (item.right_image_id != 0){
                    rightImage.setVisibility(View.VISIBLE);
                    rightImage.setImageResource(item.right_image_id);
                }else{
                    rightImage.setVisibility(View.GONE);
                }

                // 左画像の背景色
                if (item.left_image_bg_color != 0){
                    leftImage.setBackgroundColor(item.left_image_bg_color);
                }

                // 右画像の背景色
                if (item.right_image_bg_color != 0){
                    rightImage.setBackgroundColor(item.right_image_bg_color);
                }

                // 下側線あり、線の色
                if (item.is_border_bottom == true){
                    // The border colour is applied only when the border is shown and the colour is
                    // non-zero, so a hidden border keeps whatever colour it had.
                    borderBottom.setVisibility(View.VISIBLE);

                    if (item.border_bottom_color != 0){
                        borderBottom.setBackgroundColor(item.border_bottom_color);
                    }
                }else{
                    borderBottom.setVisibility(View.GONE);
                }

                // テキスト
                text.setText(item.text);
            }
        }
    };

    /**
     * イベントログ Holder
     */
    public class EventHolder extends RecyclerView.ViewHolder {
        public TextView datetime;
        public TextView title;
        public TextView detail;
        public TextView status;

        public EventHolder(View convertView){
            super(convertView);
            datetime = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_event_datetime);
            title = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_event_title);
            detail = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_event_detail);
            status = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_event_status);
        }

        /**
         * アイテムを設定する
         * @param item
         */
        public void setItem(EventItem item) {
            if (item != null){
                // A new formatter is made on each bind because SimpleDateFormat keeps internal
                // state and is not thread-safe. It uses the device's default locale and time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // item.datetime is read as milliseconds since the epoch and unboxed, so a null
                // datetime throws NullPointerException. For example, 0 in a UTC+9 zone shows
                // 1970-01-01 09:00:00.
                datetime.setText(dateFormat.format(new Date(item.datetime.longValue())));
                title.setText(item.title);
                detail.setText(item.detail);
                // String concatenation turns any null field into the text "null".
                status.setText("Network=" + item.network + " lat=" + item.latitude + " lng=" + item.longitude);
            }
        }
    };

    /**
     * チェックボックス用 Holder
     */
    public class CheckboxHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;

        public CheckboxHolder(View convertView){
            super(convertView);
            // The checkbox is found by the grid_item_text id, the same id ListAdapter uses for its
            // text view.
            checkBox = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_text);
        }

        /**
         * アイテムを設定する
         * @param item 表示アイテム
         */
        public void setItem(CheckboxItem item) {
            if (item != null){
                // The item id goes into the view's tag, so the listener reads the id of the item
                // bound now rather than one captured earlier. Setting the tag before setChecked
                // matters: on a reused holder the previous listener is still attached when
                // setChecked fires it. Because it reads the new tag, it writes the new item's own
                // state back to it, which changes nothing.
                checkBox.setTag(Integer.valueOf(item.id));
                checkBox.setText(item.text);
                checkBox.setChecked(item.checked);
                // Each bind replaces the listener, so only one is attached at a time.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // タグのIDと一致するアイテムのチェック状態を更新する
                        int i = 0;
                        // Scans the whole list, so every CheckboxItem with the tag's id is
                        // updated, duplicates included, and an id not in the list changes nothing.
                        // i tracks the index of p, so get(i) is p itself.
                        for(Object p : mGridItems){
                            if(p instanceof CheckboxItem
                                && ((CheckboxItem)p).id == ((Integer) buttonView.getTag()).intValue()){
                                ((CheckboxItem)mGridItems.get(i)).checked = isChecked;
                            }
                            i++;
                        }
                    }
                });
            }
        }
    };
}
