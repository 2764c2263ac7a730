/*
 * Holds typed references to the seven required views of activity_login under its LinearLayout
 * root: a logo image, two text fields, two buttons, a progress bar and a register link. bind
 * checks all seven by id in turn and builds the object only if none is missing, so every public
 * field is non-null once a caller has an instance; otherwise it throws NullPointerException with
 * the resource name. The inflate overloads inflate the layout and then defer to bind, so both
 * paths share the same checks.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout, the view callers hand to setContentView or to a
   * parent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appLogo;

  @NonNull
  public final EditText emailEditText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final TextView registerLink;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull ImageView appLogo,
      @NonNull EditText emailEditText, @NonNull Button loginButton,
      @NonNull EditText passwordEditText, @NonNull ProgressBar progressBar,
      @NonNull Button registerButton, @NonNull TextView registerLink) {
    this.rootView = rootView;
    this.appLogo = appLogo;
    this.emailEditText = emailEditText;
    this.loginButton = loginButton;
    this.passwordEditText = passwordEditText;
    this.progressBar = progressBar;
    this.registerButton = registerButton;
    this.registerLink = registerLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the root is added by hand below, which
    // needs a non-null parent when attaching.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Order matters only for the error: if both email_edit_text and register_link are missing, id
    // stops at email_edit_text and that is the name reported.
    missingId: {
      id = R.id.app_logo;
      ImageView appLogo = ViewBindings.findChildViewById(rootView, id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.email_edit_text;
      EditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password_edit_text;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      // This is the same R.id.progress_bar constant the main and test print bindings look up; the
      // search runs only below this rootView, so a view with that id in another tree does not
      // satisfy it.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.register_button;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.register_link;
      TextView registerLink = ViewBindings.findChildViewById(rootView, id);
      if (registerLink == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the bound tree is not a LinearLayout.
      return new ActivityLoginBinding((LinearLayout) rootView, appLogo, emailEditText, loginButton,
          passwordEditText, progressBar, registerButton, registerLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
