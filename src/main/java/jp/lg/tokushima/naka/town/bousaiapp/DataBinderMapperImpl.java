/*
 * Turns layout resource ids and view tags into generated binding objects for four fragment
 * layouts, and maps binding ids back to names. A layout id is first translated through layoutIdMap
 * to a local number from 1 to 4. The view's tag must then equal the expected "layout/<name>_0"
 * string before the matching binding class is built. Layouts missing from the map give null, which
 * leaves them to the mapper returned by collectDependencies.
 */
package jp.lg.tokushima.naka.town.bousaiapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentAssociationPickerBindingImpl;
import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentLoginBindingImpl;
import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentPushDetailBindingImpl;
import jp.lg.tokushima.naka.town.bousaiapp.databinding.FragmentPushSettingBindingImpl;

@SuppressWarnings("unchecked")
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps each handled layout resource id to a local number starting at 1; SparseIntArray.get
   * yields 0 for an unknown id, which both getDataBinder methods treat as not handled.
   */
  public static final SparseIntArray layoutIdMap = new SparseIntArray(4);

  static {
    layoutIdMap.put(R.layout.fragment_association_picker, 1);
    layoutIdMap.put(R.layout.fragment_login, 2);
    layoutIdMap.put(R.layout.fragment_push_detail, 3);
    layoutIdMap.put(R.layout.fragment_push_setting, 4);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view with no tag cannot be matched, so it fails at once instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // A tag meant for another layout, for example "layout/fragment_login_0" on this layout,
          // throws instead of building the wrong binding.
          if ("layout/fragment_association_picker_0".equals(tag)) {
            return new FragmentAssociationPickerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_association_picker is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/fragment_login_0".equals(tag)) {
            return new FragmentLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_login is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/fragment_push_detail_0".equals(tag)) {
            return new FragmentPushDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_push_detail is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_push_setting_0".equals(tag)) {
            return new FragmentPushSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_push_setting is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null. Otherwise the first view's tag is checked for null, yet
    // every path still returns null, because no layout here is handled in the multi-view form.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIdMap.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Reverse lookup from tag to layout resource id; a null or unknown tag gives 0.
    Integer tmpVal = LayoutIds.layoutTagIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than 0.
    String tmpVal = BrIdNames.brIdNames.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Delegates to the binding library's own base adapter mapper for layouts not listed here.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  public abstract static class BrIdNames {
    public static final SparseArray<String> brIdNames = new SparseArray<String>(1);

    static {
      brIdNames.put(0, "_all");
    }
  }

  public abstract static class LayoutIds {
    public static final HashMap<String, Integer> layoutTagIds = new HashMap<String, Integer>(4);

    static {
      layoutTagIds.put("layout/fragment_association_picker_0", R.layout.fragment_association_picker);
      layoutTagIds.put("layout/fragment_login_0", R.layout.fragment_login);
      layoutTagIds.put("layout/fragment_push_detail_0", R.layout.fragment_push_detail);
      layoutTagIds.put("layout/fragment_push_setting_0", R.layout.fragment_push_setting);
    }
  }
}
