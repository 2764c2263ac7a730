/*
 * Collects the nine required views of activity_printer_diagnostic, two buttons and seven text
 * views, under a ScrollView root into one object of final fields. Both inflate overloads inflate
 * the layout and pass the result to bind, which may also be called on a tree created elsewhere.
 * bind checks each id in a fixed order and builds the binding only when all nine are found;
 * otherwise it throws NullPointerException with the resource name of the first missing view.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

public final class ActivityPrinterDiagnosticBinding implements ViewBinding {
  /**
   * Typed as ScrollView so getRoot can return the concrete root type, which bind establishes with
   * a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnRefreshStatus;

  @NonNull
  public final Button btnSelfCheck;

  @NonNull
  public final TextView tvConnection;

  @NonNull
  public final TextView tvLastResult;

  @NonNull
  public final TextView tvModel;

  @NonNull
  public final TextView tvPaper;

  @NonNull
  public final TextView tvSerial;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final TextView tvVersion;

  /**
   * Only bind calls this constructor, after every argument has passed its null check.
   */
  private ActivityPrinterDiagnosticBinding(@NonNull ScrollView rootView,
      @NonNull Button btnRefreshStatus, @NonNull Button btnSelfCheck,
      @NonNull TextView tvConnection, @NonNull TextView tvLastResult, @NonNull TextView tvModel,
      @NonNull TextView tvPaper, @NonNull TextView tvSerial, @NonNull TextView tvState,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnRefreshStatus = btnRefreshStatus;
    this.btnSelfCheck = btnSelfCheck;
    this.tvConnection = tvConnection;
    this.tvLastResult = tvLastResult;
    this.tvModel = tvModel;
    this.tvPaper = tvPaper;
    this.tvSerial = tvSerial;
    this.tvState = tvState;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrinterDiagnosticBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach: the root stands alone and the layout_ attributes on its root
    // element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrinterDiagnosticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the addView below, not by the inflater; asking to attach with a
    // null parent throws NullPointerException at that call.
    View root = inflater.inflate(R.layout.activity_printer_diagnostic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrinterDiagnosticBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run btn_refresh_status, btn_self_check, then the seven tv_ views; if tv_paper and
    // tv_version were both absent, id would stop at tv_paper and only it would appear in the
    // message.
    missingId: {
      id = R.id.btn_refresh_status;
      Button btnRefreshStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshStatus == null) {
        break missingId;
      }

      id = R.id.btn_self_check;
      Button btnSelfCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnSelfCheck == null) {
        break missingId;
      }

      id = R.id.tv_connection;
      TextView tvConnection = ViewBindings.findChildViewById(rootView, id);
      if (tvConnection == null) {
        break missingId;
      }

      id = R.id.tv_last_result;
      TextView tvLastResult = ViewBindings.findChildViewById(rootView, id);
      if (tvLastResult == null) {
        break missingId;
      }

      id = R.id.tv_model;
      TextView tvModel = ViewBindings.findChildViewById(rootView, id);
      if (tvModel == null) {
        break missingId;
      }

      id = R.id.tv_paper;
      TextView tvPaper = ViewBindings.findChildViewById(rootView, id);
      if (tvPaper == null) {
        break missingId;
      }

      id = R.id.tv_serial;
      TextView tvSerial = ViewBindings.findChildViewById(rootView, id);
      if (tvSerial == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The ScrollView cast runs last, so a root of another type throws ClassCastException only
      // after all nine children were found.
      return new ActivityPrinterDiagnosticBinding((ScrollView) rootView, btnRefreshStatus,
          btnSelfCheck, tvConnection, tvLastResult, tvModel, tvPaper, tvSerial, tvState,
          tvVersion);
    }
    // getResourceName turns the int id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
