/*
 * Binds activity_test_print's LinearLayout root to its button, status text view and progress bar
 * through final fields. bind looks each one up by id and throws NullPointerException with the
 * resource name of the first missing view, and the inflate overloads reach the same bind after
 * inflating.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

public final class ActivityTestPrintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button printButton;

  @NonNull
  public final TextView printStatus;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityTestPrintBinding(@NonNull LinearLayout rootView, @NonNull Button printButton,
      @NonNull TextView printStatus, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.printButton = printButton;
    this.printStatus = printStatus;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; with attachToParent true, the addView below needs a non-null
    // parent or it throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_test_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestPrintBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so if print_status is missing the message reports print_status
    // even when progress_bar is also absent.
    missingId: {
      id = R.id.print_button;
      Button printButton = ViewBindings.findChildViewById(rootView, id);
      if (printButton == null) {
        break missingId;
      }

      id = R.id.print_status;
      TextView printStatus = ViewBindings.findChildViewById(rootView, id);
      if (printStatus == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ActivityTestPrintBinding((LinearLayout) rootView, printButton, printStatus,
          progressBar);
    }
    // getResourceName turns the id into the full resource name shown in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
