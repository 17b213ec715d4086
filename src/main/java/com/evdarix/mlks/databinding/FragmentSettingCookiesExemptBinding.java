/*
 * Inflates or binds fragment_setting_cookies_exempt and exposes the description text, the
 * SwitchCompat and the save button found below its LinearLayout root. Both inflate overloads end
 * in bind, which checks the three views in turn and throws naming the first absent one, so a
 * binding is never built with a missing view.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.mlks.R;

/**
 * Holds the views of fragment_setting_cookies_exempt: the exempted-cookies switch, its description and the save button.
 */
public final class FragmentSettingCookiesExemptBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final TextView cookiesExemptFunctioningDescription;
    @NonNull
    public final SwitchCompat cookiesExemptFunctioningSwitch;
    @NonNull
    public final Button saveButton;

    private FragmentSettingCookiesExemptBinding(@NonNull LinearLayout rootView, @NonNull TextView cookiesExemptFunctioningDescription, @NonNull SwitchCompat cookiesExemptFunctioningSwitch, @NonNull Button saveButton) {
        this.rootView = rootView;
        this.cookiesExemptFunctioningDescription = cookiesExemptFunctioningDescription;
        this.cookiesExemptFunctioningSwitch = cookiesExemptFunctioningSwitch;
        this.saveButton = saveButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingCookiesExemptBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching, which gives a detached root without container
        // layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingCookiesExemptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout's own root, which bind casts;
        // attaching to the parent happens on the next line when asked.
        View root = inflater.inflate(R.layout.fragment_setting_cookies_exempt, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingCookiesExemptBinding bind(@NonNull View rootView) {
        // The description is looked up first, then the switch, then the save button; id is
        // reassigned before each step so that it names the failing view.
        int id = R.id.cookies_exempt_functioning_description;
        TextView cookiesExemptFunctioningDescription = ViewBindings.findChildViewById(rootView, id);
        if (cookiesExemptFunctioningDescription != null) {
            id = R.id.cookies_exempt_functioning_switch;
            SwitchCompat cookiesExemptFunctioningSwitch = ViewBindings.findChildViewById(rootView, id);
            if (cookiesExemptFunctioningSwitch != null) {
                id = R.id.save_button;
                Button saveButton = ViewBindings.findChildViewById(rootView, id);
                if (saveButton != null) {
                    // Reached only when all three views were found; the root must be a
                    // LinearLayout, or the cast throws.
                    return new FragmentSettingCookiesExemptBinding((LinearLayout) rootView, cookiesExemptFunctioningDescription, cookiesExemptFunctioningSwitch, saveButton);
                }
            }
        }
        // getResourceName turns the failed id into its full resource name, such as the one for
        // save_button when only the button is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
