/*
 * Gives typed access to the four required views of activity_main, two buttons, a RecyclerView and
 * a progress bar, under a LinearLayout root. The inflate overloads create the tree and hand it to
 * bind, which resolves every view by id and throws NullPointerException naming the first one it
 * cannot find, so an instance is only ever built with all four present.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addDeviceButton;

  @NonNull
  public final Button btnDirectPrint;

  @NonNull
  public final RecyclerView devicesRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button addDeviceButton,
      @NonNull Button btnDirectPrint, @NonNull RecyclerView devicesRecyclerView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.addDeviceButton = addDeviceButton;
    this.btnDirectPrint = btnDirectPrint;
    this.devicesRecyclerView = devicesRecyclerView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; passing parent only supplies LayoutParams, and
    // the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each id is assigned before its lookup so that a break leaves id on the failed view; with
    // add_device_button found and btn_direct_print missing, the error names btn_direct_print and
    // the remaining two are not searched.
    missingId: {
      id = R.id.add_device_button;
      Button addDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (addDeviceButton == null) {
        break missingId;
      }

      id = R.id.btn_direct_print;
      Button btnDirectPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnDirectPrint == null) {
        break missingId;
      }

      id = R.id.devices_recycler_view;
      RecyclerView devicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (devicesRecyclerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, addDeviceButton, btnDirectPrint,
          devicesRecyclerView, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
