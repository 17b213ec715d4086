/*
 * Inflates or binds fragment_setting_gdpr and exposes fourteen views below its ScrollView root:
 * accept-all and save buttons, the description texts and switches for ads, analytics, crash and
 * functioning consent, the ads and crash group layouts, and the exempt-cookie text with its
 * learn-more button. Both inflate overloads end in bind, which looks the views up one after
 * another and builds the binding only when all are present. Otherwise it throws naming the first
 * id not found, so a binding never holds a missing view.
 */
package com.evdarix.mlks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdarix.mlks.R;

/**
 * Holds the views of fragment_setting_gdpr: the consent switches, their descriptions and the buttons.
 */
public final class FragmentSettingGdprBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final Button acceptAllButton;
    @NonNull
    public final TextView gdprAdsDescription;
    /**
     * Ads and crash consent each have a LinearLayout group besides their switch and description;
     * analytics and functioning have no group field.
     */
    @NonNull
    public final LinearLayout gdprAdsGroup;
    @NonNull
    public final SwitchCompat gdprAdsSwitch;
    @NonNull
    public final TextView gdprAnalyticsDescription;
    @NonNull
    public final SwitchCompat gdprAnalyticsSwitch;
    @NonNull
    public final TextView gdprCrashDescription;
    @NonNull
    public final LinearLayout gdprCrashGroup;
    @NonNull
    public final SwitchCompat gdprCrashSwitch;
    /**
     * The exempt-cookie text and its learn-more button have no switch of their own in this
     * binding.
     */
    @NonNull
    public final TextView gdprExemptCookie;
    @NonNull
    public final Button gdprExemptLearnMore;
    @NonNull
    public final TextView gdprFunctioningDescription;
    @NonNull
    public final SwitchCompat gdprFunctioningSwitch;
    /**
     * Uses R.id.save_button, the same id constant as the cookies-exempt screen's button; lookups
     * stay within this root, so the two layouts do not clash.
     */
    @NonNull
    public final Button saveButton;

    /**
     * Private: instances come only from bind, which passes views it has already checked for null.
     */
    private FragmentSettingGdprBinding(@NonNull ScrollView rootView, @NonNull Button acceptAllButton, @NonNull TextView gdprAdsDescription, @NonNull LinearLayout gdprAdsGroup, @NonNull SwitchCompat gdprAdsSwitch, @NonNull TextView gdprAnalyticsDescription, @NonNull SwitchCompat gdprAnalyticsSwitch, @NonNull TextView gdprCrashDescription, @NonNull LinearLayout gdprCrashGroup, @NonNull SwitchCompat gdprCrashSwitch, @NonNull TextView gdprExemptCookie, @NonNull Button gdprExemptLearnMore, @NonNull TextView gdprFunctioningDescription, @NonNull SwitchCompat gdprFunctioningSwitch, @NonNull Button saveButton) {
        this.rootView = rootView;
        this.acceptAllButton = acceptAllButton;
        this.gdprAdsDescription = gdprAdsDescription;
        this.gdprAdsGroup = gdprAdsGroup;
        this.gdprAdsSwitch = gdprAdsSwitch;
        this.gdprAnalyticsDescription = gdprAnalyticsDescription;
        this.gdprAnalyticsSwitch = gdprAnalyticsSwitch;
        this.gdprCrashDescription = gdprCrashDescription;
        this.gdprCrashGroup = gdprCrashGroup;
        this.gdprCrashSwitch = gdprCrashSwitch;
        this.gdprExemptCookie = gdprExemptCookie;
        this.gdprExemptLearnMore = gdprExemptLearnMore;
        this.gdprFunctioningDescription = gdprFunctioningDescription;
        this.gdprFunctioningSwitch = gdprFunctioningSwitch;
        this.saveButton = saveButton;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSettingGdprBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is inflated detached and without container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentSettingGdprBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate hand back this layout's own ScrollView root, which bind
        // needs; the addView below attaches it only on request.
        View root = inflater.inflate(R.layout.fragment_setting_gdpr, parent, false);
        if (attachToParent) {
            // When attachToParent is true, a parent must be given, since it receives the root
            // here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentSettingGdprBinding bind(@NonNull View rootView) {
        // Lookups run in the order the ids are written, alphabetical by name, and id is
        // overwritten before each one so that the throw below reports whichever was tried last.
        int id = R.id.accept_all_button;
        Button acceptAllButton = ViewBindings.findChildViewById(rootView, id);
        // Each view found opens one more nested level; a null at any level falls straight through
        // to the throw.
        if (acceptAllButton != null) {
            id = R.id.gdpr_ads_description;
            TextView gdprAdsDescription = ViewBindings.findChildViewById(rootView, id);
            if (gdprAdsDescription != null) {
                id = R.id.gdpr_ads_group;
                LinearLayout gdprAdsGroup = ViewBindings.findChildViewById(rootView, id);
                if (gdprAdsGroup != null) {
                    id = R.id.gdpr_ads_switch;
                    SwitchCompat gdprAdsSwitch = ViewBindings.findChildViewById(rootView, id);
                    if (gdprAdsSwitch != null) {
                        id = R.id.gdpr_analytics_description;
                        TextView gdprAnalyticsDescription = ViewBindings.findChildViewById(rootView, id);
                        if (gdprAnalyticsDescription != null) {
                            id = R.id.gdpr_analytics_switch;
                            SwitchCompat gdprAnalyticsSwitch = ViewBindings.findChildViewById(rootView, id);
                            if (gdprAnalyticsSwitch != null) {
                                id = R.id.gdpr_crash_description;
                                TextView gdprCrashDescription = ViewBindings.findChildViewById(rootView, id);
                                if (gdprCrashDescription != null) {
                                    // Example: if gdpr_crash_group is absent, the seven earlier
                                    // lookups succeed and id becomes R.id.gdpr_crash_group. The
                                    // six later views are never searched, and the exception names
                                    // gdpr_crash_group.
                                    id = R.id.gdpr_crash_group;
                                    LinearLayout gdprCrashGroup = ViewBindings.findChildViewById(rootView, id);
                                    if (gdprCrashGroup != null) {
                                        id = R.id.gdpr_crash_switch;
                                        SwitchCompat gdprCrashSwitch = ViewBindings.findChildViewById(rootView, id);
                                        if (gdprCrashSwitch != null) {
                                            id = R.id.gdpr_exempt_cookie;
                                            TextView gdprExemptCookie = ViewBindings.findChildViewById(rootView, id);
                                            if (gdprExemptCookie != null) {
                                                id = R.id.gdpr_exempt_learn_more;
                                                Button gdprExemptLearnMore = ViewBindings.findChildViewById(rootView, id);
                                                if (gdprExemptLearnMore != null) {
                                                    id = R.id.gdpr_functioning_description;
                                                    TextView gdprFunctioningDescription = ViewBindings.findChildViewById(rootView, id);
                                                    if (gdprFunctioningDescription != null) {
                                                        id = R.id.gdpr_functioning_switch;
                                                        SwitchCompat gdprFunctioningSwitch = ViewBindings.findChildViewById(rootView, id);
                                                        if (gdprFunctioningSwitch != null) {
                                                            id = R.id.save_button;
                                                            Button saveButton = ViewBindings.findChildViewById(rootView, id);
                                                            if (saveButton != null) {
                                                                // Reached only when all fourteen views were found;
                                                                // the root must be a ScrollView, or the cast throws
                                                                // ClassCastException here, after every lookup.
                                                                return new FragmentSettingGdprBinding((ScrollView) rootView, acceptAllButton, gdprAdsDescription, gdprAdsGroup, gdprAdsSwitch, gdprAnalyticsDescription, gdprAnalyticsSwitch, gdprCrashDescription, gdprCrashGroup, gdprCrashSwitch, gdprExemptCookie, gdprExemptLearnMore, gdprFunctioningDescription, gdprFunctioningSwitch, saveButton);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only one missing view is reported per call, even if several are absent; the message ends
        // in the full resource name from getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
