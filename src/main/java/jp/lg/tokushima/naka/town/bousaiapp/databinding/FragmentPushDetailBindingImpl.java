/*
 * Concrete push-detail binding. A static table assigns each of the ten views a slot, mapBindings
 * fills an 11-slot array from the root, and the constructor casts each slot into the matching
 * superclass field. With no variables or observables, the binding's only work is dirty-flag
 * bookkeeping: invalidateAll marks one pending rebind, and executeBindings clears it.
 */
package jp.lg.tokushima.naka.town.bousaiapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import jp.lg.tokushima.naka.town.bousaiapp.R;

public class FragmentPushDetailBindingImpl extends FragmentPushDetailBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots follow the views in the order listed here, from datetime at 1 to confirmed_status
        // at 10, and slot 0 is kept for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.datetime, 1);
        sViewsWithIds.put(R.id.headline, 2);
        sViewsWithIds.put(R.id.detail_message, 3);
        sViewsWithIds.put(R.id.detail_button_description, 4);
        sViewsWithIds.put(R.id.detail_button, 5);
        sViewsWithIds.put(R.id.confirmation_status_area, 6);
        sViewsWithIds.put(R.id.confirmation_single_button, 7);
        sViewsWithIds.put(R.id.confirmation_multi_positive_button, 8);
        sViewsWithIds.put(R.id.confirmation_multi_negative_button, 9);
        sViewsWithIds.put(R.id.confirmed_status, 10);
    }

    public FragmentPushDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 11 is the highest slot, 10, plus one for the root at index 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    private FragmentPushDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments go in the superclass's alphabetical order, so slot 9
        // (confirmation_multi_negative_button) comes first and slot 10 (confirmed_status) fifth; a
        // new view needs both a table entry and a cast placed by name, not by slot.
        super(bindingComponent, root, 0
            , (Button) bindings[9]
            , (Button) bindings[8]
            , (Button) bindings[7]
            , (LinearLayout) bindings[6]
            , (TextView) bindings[10]
            , (TextView) bindings[1]
            , (Button) bindings[5]
            , (TextView) bindings[4]
            , (TextView) bindings[3]
            , (TextView) bindings[2]);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    private long mDirtyFlags = 0xffffffffffffffffL;
}
