/*
 * Holds the layout, icon and label of one icon-and-text cell and copies an IconWithTextItem into
 * them. The views are looked up once in the constructor, and setItem runs for each item shown; a
 * null item changes nothing.
 */
package jp.ne.gallenor.lib.views.holders;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.models.grids.IconWithTextItem;

/**
 * アイコン + テキスト Holder (square_icon, square_icon_hang, list_single_line_icon)
 */
public class IconWithTextHolder extends RecyclerView.ViewHolder {
    public LinearLayout layout;
    public ImageView image;
    public TextView text;

    public IconWithTextHolder(View convertView) {
        super(convertView);
        layout = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_icon_layout);
        image = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_icon_image);
        text = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_icon_text);
    }

    /**
     * アイテムを設定する. A value of 0 keeps what the layout already has.
     * @param item
     */
    public void setItem(IconWithTextItem item) {
        if (item != null) {
            // Because a holder is reused for other items, a 0 leaves whatever the previous item
            // set, not only the layout's value; only the title is always overwritten.
            if (item.image_id != 0) {
                image.setImageResource(item.image_id);
            }
            text.setText(item.title);

            // 背景色
            if (item.bg_color != 0) {
                layout.setBackgroundColor(item.bg_color);
            }

            // 文字色
            if (item.text_color != 0) {
                text.setTextColor(item.text_color);
            }

            // 文字サイズ (px)
            if (item.text_size_px != 0) {
                // COMPLEX_UNIT_PX applies the size as raw pixels, with no density or font scaling.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.text_size_px);
            }
        }
    }
}
