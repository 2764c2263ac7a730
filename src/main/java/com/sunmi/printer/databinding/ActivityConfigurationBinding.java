/*
 * Wraps the activity_configuration view tree in one object: a ScrollView root plus eighteen
 * required child views, each reachable through a typed public final field. Callers either use one
 * of the two inflate overloads, which both end in bind, or call bind directly on an existing root.
 * bind resolves every child by id in a fixed order and builds the object only once all of them are
 * found, so an instance never holds a null field. A missing view stops the lookup and raises a
 * NullPointerException naming that resource.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.sunmi.printer.R;

public final class ActivityConfigurationBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ScrollView rather
   * than plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final Spinner connectionTypeSpinner;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView deviceModel;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextInputEditText deviceNameInput;

  @NonNull
  public final Button editBrowserUrlButton;

  @NonNull
  public final Spinner keyboardTypeSpinner;

  @NonNull
  public final Spinner modelSpinner;

  @NonNull
  public final LinearLayout newDeviceSection;

  @NonNull
  public final TextView printWidthColumns;

  @NonNull
  public final TextView printWidthValue;

  @NonNull
  public final Spinner printerSizeSpinner;

  @NonNull
  public final Button resetKioskButton;

  @NonNull
  public final Button saveConfigButton;

  @NonNull
  public final Button testPrintButton;

  @NonNull
  public final Button widthDecreaseButton;

  @NonNull
  public final Button widthIncreaseButton;

  /**
   * Private, so every instance comes from bind, which has already checked each argument against
   * null; the constructor itself stores the references without any checks.
   */
  private ActivityConfigurationBinding(@NonNull ScrollView rootView,
      @NonNull TextView connectionStatus, @NonNull Spinner connectionTypeSpinner,
      @NonNull ImageView deviceImage, @NonNull TextView deviceModel, @NonNull TextView deviceName,
      @NonNull TextInputEditText deviceNameInput, @NonNull Button editBrowserUrlButton,
      @NonNull Spinner keyboardTypeSpinner, @NonNull Spinner modelSpinner,
      @NonNull LinearLayout newDeviceSection, @NonNull TextView printWidthColumns,
      @NonNull TextView printWidthValue, @NonNull Spinner printerSizeSpinner,
      @NonNull Button resetKioskButton, @NonNull Button saveConfigButton,
      @NonNull Button testPrintButton, @NonNull Button widthDecreaseButton,
      @NonNull Button widthIncreaseButton) {
    this.rootView = rootView;
    this.connectionStatus = connectionStatus;
    this.connectionTypeSpinner = connectionTypeSpinner;
    this.deviceImage = deviceImage;
    this.deviceModel = deviceModel;
    this.deviceName = deviceName;
    this.deviceNameInput = deviceNameInput;
    this.editBrowserUrlButton = editBrowserUrlButton;
    this.keyboardTypeSpinner = keyboardTypeSpinner;
    this.modelSpinner = modelSpinner;
    this.newDeviceSection = newDeviceSection;
    this.printWidthColumns = printWidthColumns;
    this.printWidthValue = printWidthValue;
    this.printerSizeSpinner = printerSizeSpinner;
    this.resetKioskButton = resetKioskButton;
    this.saveConfigButton = saveConfigButton;
    this.testPrintButton = testPrintButton;
    this.widthDecreaseButton = widthDecreaseButton;
    this.widthIncreaseButton = widthIncreaseButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is not attached anywhere and, as with any LayoutInflater
    // call without a parent, the layout_ attributes on the layout's root element are not turned
    // into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent only supplies LayoutParams for the root,
    // and attaching is done below by hand so the same bind path runs either way.
    View root = inflater.inflate(R.layout.activity_configuration, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent this throws NullPointerException, so callers
      // that ask to attach must pass a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigurationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step stores the id before its lookup, so after a break id still holds the one that
    // failed; if device_image and model_spinner were both absent, the message would name
    // device_image and the later views would not be searched.
    missingId: {
      id = R.id.connection_status;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connection_type_spinner;
      Spinner connectionTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (connectionTypeSpinner == null) {
        break missingId;
      }

      id = R.id.device_image;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.device_model;
      TextView deviceModel = ViewBindings.findChildViewById(rootView, id);
      if (deviceModel == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.device_name_input;
      TextInputEditText deviceNameInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameInput == null) {
        break missingId;
      }

      id = R.id.edit_browser_url_button;
      Button editBrowserUrlButton = ViewBindings.findChildViewById(rootView, id);
      if (editBrowserUrlButton == null) {
        break missingId;
      }

      id = R.id.keyboard_type_spinner;
      Spinner keyboardTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (keyboardTypeSpinner == null) {
        break missingId;
      }

      id = R.id.model_spinner;
      Spinner modelSpinner = ViewBindings.findChildViewById(rootView, id);
      if (modelSpinner == null) {
        break missingId;
      }

      id = R.id.new_device_section;
      LinearLayout newDeviceSection = ViewBindings.findChildViewById(rootView, id);
      if (newDeviceSection == null) {
        break missingId;
      }

      id = R.id.print_width_columns;
      TextView printWidthColumns = ViewBindings.findChildViewById(rootView, id);
      if (printWidthColumns == null) {
        break missingId;
      }

      id = R.id.print_width_value;
      TextView printWidthValue = ViewBindings.findChildViewById(rootView, id);
      if (printWidthValue == null) {
        break missingId;
      }

      id = R.id.printer_size_spinner;
      Spinner printerSizeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (printerSizeSpinner == null) {
        break missingId;
      }

      id = R.id.reset_kiosk_button;
      Button resetKioskButton = ViewBindings.findChildViewById(rootView, id);
      if (resetKioskButton == null) {
        break missingId;
      }

      id = R.id.save_config_button;
      Button saveConfigButton = ViewBindings.findChildViewById(rootView, id);
      if (saveConfigButton == null) {
        break missingId;
      }

      id = R.id.test_print_button;
      Button testPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (testPrintButton == null) {
        break missingId;
      }

      id = R.id.width_decrease_button;
      Button widthDecreaseButton = ViewBindings.findChildViewById(rootView, id);
      if (widthDecreaseButton == null) {
        break missingId;
      }

      id = R.id.width_increase_button;
      Button widthIncreaseButton = ViewBindings.findChildViewById(rootView, id);
      if (widthIncreaseButton == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; the cast assumes the root is a
      // ScrollView and throws ClassCastException otherwise, after all children were already found.
      return new ActivityConfigurationBinding((ScrollView) rootView, connectionStatus,
          connectionTypeSpinner, deviceImage, deviceModel, deviceName, deviceNameInput,
          editBrowserUrlButton, keyboardTypeSpinner, modelSpinner, newDeviceSection,
          printWidthColumns, printWidthValue, printerSizeSpinner, resetKioskButton,
          saveConfigButton, testPrintButton, widthDecreaseButton, widthIncreaseButton);
    }
    // getResourceName gives the full package, type and entry name for the id, so the message
    // points at the exact missing view; it can itself throw Resources.NotFoundException if these
    // resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps every @NonNull field honest: bind throws before constructing anything
    // rather than return a binding with a null view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
