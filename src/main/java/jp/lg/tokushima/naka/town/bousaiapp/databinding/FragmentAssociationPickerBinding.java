/*
 * Abstract binding type for a layout with no bound child views; it only forwards the component,
 * root view and observable-field count to ViewDataBinding.
 */
package jp.lg.tokushima.naka.town.bousaiapp.databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentAssociationPickerBinding extends ViewDataBinding {
  protected FragmentAssociationPickerBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
