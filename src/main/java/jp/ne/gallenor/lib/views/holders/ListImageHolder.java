/*
 * Holds the container, image and bottom border of one image row and applies a ListImageItem to
 * them; a null item changes nothing.
 */
package jp.ne.gallenor.lib.views.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.models.grids.ListImageItem;

/**
 * 画像1枚 Holder (list_image)
 */
public class ListImageHolder extends RecyclerView.ViewHolder {
    public LinearLayout layout;
    public ImageView image;
    public View borderBottom;

    public ListImageHolder(View convertView) {
        super(convertView);
        layout = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_image_layout);
        image = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_image_image);
        borderBottom = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_list_image_border_bottom);
    }

    /**
     * アイテムを設定する. max_width is a percentage of the screen width; 0 leaves the width
     * unlimited, and a colour or gravity of 0 keeps the layout's own.
     * @param item
     */
    public void setItem(ListImageItem item) {
        if (item != null) {
            // 背景色
            if (item.bg_color != 0) {
                // Like every zero-checked field here, a 0 keeps the value the reused holder last
                // had.
                layout.setBackgroundColor(item.bg_color);
            }

            // 画像の位置
            if (item.gravity != 0) {
                layout.setGravity(item.gravity);
            }

            // 画像と最大幅
            if (item.image_id != 0) {
                image.setImageResource(item.image_id);
            }
            if (item.max_width != 0) {
                // Multiplying before dividing keeps integer precision: on a 1080-pixel-wide
                // screen, max_width 50 gives 540 and 33 gives 356. ImageView only honours a
                // maximum width when it adjusts its view bounds.
                image.setMaxWidth(itemView.getResources().getDisplayMetrics().widthPixels * item.max_width / 100);
            }

            // 下側線あり、線の色
            if (item.is_border_bottom == true) {
                // Visibility is set in both branches, so a recycled row never keeps an earlier
                // item's border; its colour, however, changes only when non-zero.
                borderBottom.setVisibility(View.VISIBLE);

                if (item.border_bottom_color != 0) {
                    borderBottom.setBackgroundColor(item.border_bottom_color);
                }
            } else {
                borderBottom.setVisibility(View.GONE);
            }
        }
    }
}
