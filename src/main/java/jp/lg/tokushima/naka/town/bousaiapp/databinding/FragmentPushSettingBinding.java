/*
 * Abstract binding for the push-setting layout that exposes its association RecyclerView and save
 * button as non-null finals, passed in by the concrete subclass after it locates them.
 */
package jp.lg.tokushima.naka.town.bousaiapp.databinding;

import android.view.View;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class FragmentPushSettingBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView associationArea;

  @NonNull
  public final Button save;

  protected FragmentPushSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView associationArea,
      Button save) {
    super(_bindingComponent, _root, _localFieldCount);
    this.associationArea = associationArea;
    this.save = save;
  }
}
