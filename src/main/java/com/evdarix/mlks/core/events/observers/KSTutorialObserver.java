/*
 * Shows the tutorial when an `APP_FIRST_START` event arrives and the app configuration has the
 * tutorial enabled. Every other event, and the subscribe, error and completion callbacks, are
 * ignored.
 */
package com.evdarix.mlks.core.events.observers;

import androidx.annotation.NonNull;

import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.core.events.KSEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Manages the launch of the Tutorial at the first start of the app
 */
public final class KSTutorialObserver implements Observer<KSEvent> {

    public final KSRootActivity activity;

    public KSTutorialObserver (final @NonNull KSRootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(KSEvent event) {
        switch (event.getEvent()) {
            // first app launch through the app
            case APP_FIRST_START: {
                // The configuration is read on each event, so the flag's current value at first
                // start decides whether the tutorial appears.
                if (activity.getAppConfiguration().tutorialEnabled()) {
                    activity.displayTutorial();
                }
            }
            break;

            default: {

            }
            break;
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
