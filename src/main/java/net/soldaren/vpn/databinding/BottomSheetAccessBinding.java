/*
 * Gives typed access to the views of the bottom_sheet_access layout: its voucher entry, the tariff
 * radio group and its buttons, and the pay button. It works the same way as the other binding:
 * inflate builds the tree and hands it to bind, and bind checks all nine required children before
 * the private constructor runs. That leaves every public field non-null and fixed for the life of
 * the instance.
 */
package net.soldaren.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.soldaren.vpn.R;

public final class BottomSheetAccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnApplyVoucher;

  @NonNull
  public final Button btnPay;

  @NonNull
  public final EditText etVoucherCode;

  @NonNull
  public final LinearLayout layoutVoucherInput;

  @NonNull
  public final RadioButton rb1Month;

  @NonNull
  public final RadioButton rb1Year;

  @NonNull
  public final RadioButton rb3Months;

  /**
   * Bound separately from the three RadioButton fields; which buttons actually belong to this
   * group is decided by the layout, not here.
   */
  @NonNull
  public final RadioGroup rgTariffs;

  @NonNull
  public final TextView tvToggleVoucher;

  /**
   * Only bind calls this. Argument order there must match this parameter list, because the three
   * RadioButtons share a type and a swap would compile unnoticed.
   */
  private BottomSheetAccessBinding(@NonNull LinearLayout rootView, @NonNull Button btnApplyVoucher,
      @NonNull Button btnPay, @NonNull EditText etVoucherCode,
      @NonNull LinearLayout layoutVoucherInput, @NonNull RadioButton rb1Month,
      @NonNull RadioButton rb1Year, @NonNull RadioButton rb3Months, @NonNull RadioGroup rgTariffs,
      @NonNull TextView tvToggleVoucher) {
    this.rootView = rootView;
    this.btnApplyVoucher = btnApplyVoucher;
    this.btnPay = btnPay;
    this.etVoucherCode = etVoucherCode;
    this.layoutVoucherInput = layoutVoucherInput;
    this.rb1Month = rb1Month;
    this.rb1Year = rb1Year;
    this.rb3Months = rb3Months;
    this.rgTariffs = rgTariffs;
    this.tvToggleVoucher = tvToggleVoucher;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the layout's own root comes back for bind; attaching to
    // the parent is a separate step, and it requires a non-null parent.
    @NonNull View root = inflater.inflate(R.layout.bottom_sheet_access, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAccessBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // Stops at the first missing view. For example, if etVoucherCode is absent, id holds
    // R.id.etVoucherCode at the break, and the remaining six lookups are skipped.
    missingId: {
      id = R.id.btnApplyVoucher;
      Button btnApplyVoucher = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyVoucher == null) {
        break missingId;
      }

      id = R.id.btnPay;
      Button btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.etVoucherCode;
      EditText etVoucherCode = ViewBindings.findChildViewById(rootView, id);
      if (etVoucherCode == null) {
        break missingId;
      }

      id = R.id.layoutVoucherInput;
      LinearLayout layoutVoucherInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutVoucherInput == null) {
        break missingId;
      }

      id = R.id.rb1Month;
      RadioButton rb1Month = ViewBindings.findChildViewById(rootView, id);
      if (rb1Month == null) {
        break missingId;
      }

      id = R.id.rb1Year;
      RadioButton rb1Year = ViewBindings.findChildViewById(rootView, id);
      if (rb1Year == null) {
        break missingId;
      }

      id = R.id.rb3Months;
      RadioButton rb3Months = ViewBindings.findChildViewById(rootView, id);
      if (rb3Months == null) {
        break missingId;
      }

      id = R.id.rgTariffs;
      RadioGroup rgTariffs = ViewBindings.findChildViewById(rootView, id);
      if (rgTariffs == null) {
        break missingId;
      }

      id = R.id.tvToggleVoucher;
      TextView tvToggleVoucher = ViewBindings.findChildViewById(rootView, id);
      if (tvToggleVoucher == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout, because this cast runs only after every child
      // has been found.
      return new BottomSheetAccessBinding((LinearLayout) rootView, btnApplyVoucher, btnPay,
          etVoucherCode, layoutVoucherInput, rb1Month, rb1Year, rb3Months, rgTariffs,
          tvToggleVoucher);
    }
    // Converts the failing ID into its resource name so the exception names the absent view rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
