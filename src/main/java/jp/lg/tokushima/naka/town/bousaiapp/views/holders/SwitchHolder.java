/*
 * Binds a SwitchItem to a label, a switch and a separator bar, and writes each toggle back into
 * the bound item's isOn so the state survives a rebind. The holder keeps the item it was last
 * given, and the change listener reads it through getItem.
 */
package jp.lg.tokushima.naka.town.bousaiapp.views.holders;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import jp.lg.tokushima.naka.town.bousaiapp.R;
import jp.lg.tokushima.naka.town.bousaiapp.views.items.SwitchItem;

public class SwitchHolder extends RecyclerView.ViewHolder {

    public AppCompatTextView label;
    public SwitchCompat switchView;
    public SwitchItem item;
    public View bar;

    public SwitchHolder(View view) {
        super(view);

        label   = view.findViewById( R.id.left_label );

        switchView = view.findViewById(R.id.right_switch);
        switchView.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Runs for user toggles and also for the setChecked call in setItem.
                getItem( SwitchHolder.this ).isOn = isChecked;
            }
        } );
        bar = view.findViewById( R.id.bar );
    }

    public void setItem( SwitchItem item ) {
        // The item is stored before setChecked so that the listener this call fires writes into
        // the new item, not the previous one.
        this.item = item;
        if( this.item != null ) {
            label.setText( item.text == null ? "" : item.text );
            switchView.setChecked( item.isOn );

            // The last row hides its separator bar.
            int visible = item.isLast ? View.GONE : View.VISIBLE;
            bar.setVisibility( visible );
        }
    }

    public static SwitchItem getItem(SwitchHolder holder ) {
        return holder.item;
    }
}
