/*
 * Wraps the activation screen layout. inflate builds the view tree, and bind finds the activation
 * button and the serial input inside it, failing at once when either is absent. Callers keep the
 * returned object and reach the views through its final fields, while getRoot gives the view to
 * display.
 */
package com.sunmi.printer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sunmi.printer.R;

// ViewBinding implementation for activity_activation layout
public final class ActivityActivationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    
    @NonNull
    public final Button activateButton;
    
    @NonNull
    public final EditText serialEditText;
    
    private ActivityActivationBinding(@NonNull LinearLayout rootView,
            @NonNull Button activateButton,
            @NonNull EditText serialEditText) {
        this.rootView = rootView;
        this.activateButton = activateButton;
        this.serialEditText = serialEditText;
    }
    
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
    
    @NonNull
    public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed, so the layout root receives no layout params from a parent.
        return inflate(inflater, null, false);
    }
    
    @NonNull
    public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach, so the parent only supplies layout params, and the
        // view is then added by hand below. Attaching therefore requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_activation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
    
    @NonNull
    public static ActivityActivationBinding bind(@NonNull View rootView) {
        int id;
        id = R.id.activate_button;
        Button activateButton = ViewBindings.findChildViewById(rootView, id);
        if (activateButton != null) {
            id = R.id.serial_edit_text;
            EditText serialEditText = ViewBindings.findChildViewById(rootView, id);
            if (serialEditText != null) {
                // The root is cast to LinearLayout, so a layout whose root is a different view
                // type fails here with a ClassCastException.
                return new ActivityActivationBinding((LinearLayout) rootView, activateButton, serialEditText);
            }
        }
        
        // id holds the first view that could not be found
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
