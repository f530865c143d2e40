/*
 * Abstract binding for the login layout that exposes its mail-address field, password field and
 * login button as non-null public finals. The concrete subclass finds the views and passes them in
 * this parameter order, which is alphabetical by field name rather than the order of the layout.
 */
package jp.lg.tokushima.naka.town.bousaiapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentLoginBinding extends ViewDataBinding {
  @NonNull
  public final Button loginDoLogin;

  @NonNull
  public final EditText loginMailaddress;

  @NonNull
  public final EditText loginPassword;

  protected FragmentLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button loginDoLogin,
      EditText loginMailaddress,
      EditText loginPassword) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loginDoLogin = loginDoLogin;
    this.loginMailaddress = loginMailaddress;
    this.loginPassword = loginPassword;
  }
}
