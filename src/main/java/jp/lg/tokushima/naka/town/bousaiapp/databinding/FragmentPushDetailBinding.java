/*
 * Abstract binding for the push-detail layout, with ten non-null public finals. They cover the
 * date and headline texts, the detail message, and the detail button with its description. They
 * also cover the confirmation area with its single, positive and negative buttons and the
 * confirmed-status text. The concrete subclass supplies them through the constructor, whose
 * parameters follow alphabetical field order, not layout order. Callers that show, hide or label
 * these views reach them only through these fields, which never change after construction.
 */
package jp.lg.tokushima.naka.town.bousaiapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentPushDetailBinding extends ViewDataBinding {
  @NonNull
  public final Button confirmationMultiNegativeButton;

  @NonNull
  public final Button confirmationMultiPositiveButton;

  @NonNull
  public final Button confirmationSingleButton;

  @NonNull
  public final LinearLayout confirmationStatusArea;

  @NonNull
  public final TextView confirmedStatus;

  @NonNull
  public final TextView datetime;

  @NonNull
  public final Button detailButton;

  @NonNull
  public final TextView detailButtonDescription;

  @NonNull
  public final TextView detailMessage;

  @NonNull
  public final TextView headline;

  protected FragmentPushDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button confirmationMultiNegativeButton,
      Button confirmationMultiPositiveButton,
      Button confirmationSingleButton,
      LinearLayout confirmationStatusArea,
      TextView confirmedStatus,
      TextView datetime,
      Button detailButton,
      TextView detailButtonDescription,
      TextView detailMessage,
      TextView headline) {
    super(_bindingComponent, _root, _localFieldCount);
    this.confirmationMultiNegativeButton = confirmationMultiNegativeButton;
    this.confirmationMultiPositiveButton = confirmationMultiPositiveButton;
    this.confirmationSingleButton = confirmationSingleButton;
    this.confirmationStatusArea = confirmationStatusArea;
    this.confirmedStatus = confirmedStatus;
    this.datetime = datetime;
    this.detailButton = detailButton;
    this.detailButtonDescription = detailButtonDescription;
    this.detailMessage = detailMessage;
    this.headline = headline;
  }
}
