/*
 * Concrete binding for that layout. The constructor maps only the root view, clears its tag,
 * stores the binding on it and marks one rebind pending. executeBindings then just clears the
 * flag, because there are no variables or expressions to apply. The dirty-flag word is the only
 * state, and it is read and written under this binding's monitor.
 */
package jp.lg.tokushima.naka.town.bousaiapp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class FragmentAssociationPickerBindingImpl extends FragmentAssociationPickerBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    public FragmentAssociationPickerBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Array size 1 holds only the root at index 0; with sIncludes and sViewsWithIds both null,
        // no other views are collected.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private FragmentAssociationPickerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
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

    /**
     * Starts as all ones, but Java runs this initialiser after super() and before the constructor
     * body, so the constructor's invalidateAll replaces it with 0x1 before anyone else can read
     * it.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
}
