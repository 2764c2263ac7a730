/*
 * Binds activity_intent_print's LinearLayout root to its three required children, a preview text
 * view, a button and a received-info text view, so callers reach them through final fields instead
 * of repeated lookups. Both inflate overloads end in bind, which checks each child and only then
 * constructs the object.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

public final class ActivityIntentPrintBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView previewText;

  @NonNull
  public final Button printNowButton;

  @NonNull
  public final TextView receivedInfo;

  private ActivityIntentPrintBinding(@NonNull LinearLayout rootView,
      @NonNull TextView previewText, @NonNull Button printNowButton,
      @NonNull TextView receivedInfo) {
    this.rootView = rootView;
    this.previewText = previewText;
    this.printNowButton = printNowButton;
    this.receivedInfo = receivedInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntentPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntentPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off and adds the root by hand below; asking to attach with a null
    // parent fails there with NullPointerException.
    View root = inflater.inflate(R.layout.activity_intent_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntentPrintBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run preview_text, print_now_button, received_info; the first null stops the search
    // with id left on that view, so if preview_text is present but print_now_button is absent, the
    // error reports print_now_button.
    missingId: {
      id = R.id.preview_text;
      TextView previewText = ViewBindings.findChildViewById(rootView, id);
      if (previewText == null) {
        break missingId;
      }

      id = R.id.print_now_button;
      Button printNowButton = ViewBindings.findChildViewById(rootView, id);
      if (printNowButton == null) {
        break missingId;
      }

      id = R.id.received_info;
      TextView receivedInfo = ViewBindings.findChildViewById(rootView, id);
      if (receivedInfo == null) {
        break missingId;
      }

      // The cast expects the root to be a LinearLayout and throws ClassCastException otherwise.
      return new ActivityIntentPrintBinding((LinearLayout) rootView, previewText, printNowButton,
          receivedInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
