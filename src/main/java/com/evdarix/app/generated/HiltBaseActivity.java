/*
 * Performs field injection for the activity once, when its context first becomes available. The
 * constructor registers a context listener that calls inject. inject casts this activity to its
 * component holder and to BaseActivity before injecting, so the concrete class must be a
 * BaseActivity.
 */
package com.evdarix.app.generated;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import com.evdarix.mlks.core.KSRootActivity;

import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltBaseActivity extends KSRootActivity {
    /**
     * Guards inject so that any call after the first does nothing.
     */
    public boolean injected = false;

    public HiltBaseActivity() {
        // Registered in the constructor so the listener is in place before the context becomes
        // available.
        registerInjectionListener();
    }

    @Override
    public void inject() {
        if (!injected) {
            injected = true;
            BaseActivity_GeneratedInjector injector = (BaseActivity_GeneratedInjector) ((GeneratedComponentManagerHolder) UnsafeCasts.unsafeCast(this)).generatedComponent();
            injector.injectBaseActivity((BaseActivity) UnsafeCasts.unsafeCast(this));
        }
    }

    public final void registerInjectionListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                HiltBaseActivity.this.inject();
            }
        });
    }
}
