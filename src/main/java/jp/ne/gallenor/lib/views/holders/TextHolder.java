/*
 * Writes a single line of text from either a TextItem or a TextWithUrlItem into the one TextView
 * found at construction.
 */
package jp.ne.gallenor.lib.views.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.ne.gallenor.lib.R;
import jp.ne.gallenor.lib.models.grids.TextItem;
import jp.ne.gallenor.lib.models.grids.TextWithUrlItem;

/**
 * テキスト1行 Holder (list_single_line, list_single_line_sub)
 */
public class TextHolder extends RecyclerView.ViewHolder {
    public TextView text;

    public TextHolder(View convertView) {
        super(convertView);
        text = convertView.findViewById(R.id.jp_ne_gallenor_lib_grid_item_text);
    }

    /**
     * アイテムを設定する
     * @param item
     */
    public void setItem(TextItem item) {
        if (item != null) {
            text.setText(item.text);
        }
    }

    /**
     * Only the title is shown. The url stays in the item, which the click listener receives.
     * @param item
     */
    public void setItem(TextWithUrlItem item) {
        // The overload is chosen by the argument's declared type at compile time, so a caller
        // holding a plain TextItem reference always reaches the other method.
        if (item != null) {
            text.setText(item.title);
        }
    }
}
