/*
 * Writes every received event's type name and its info map to the debug log. The subscribe, error
 * and completion callbacks deliberately do nothing.
 */
package com.evdarix.mlks.core.events.observers;

import com.evdarix.lib.mlkc.utilities.logger.Log;
import com.evdarix.mlks.core.events.KSEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class KSDebugObserver implements Observer<KSEvent> {

    public final static String TAG = "KSDebugObserver";

    @Override
    public void onSubscribe(final Disposable d) {}

    @Override
    public void onNext(final KSEvent event) {
        // String concatenation prints a null info map as "null", so events without infos are still
        // logged.
        Log.d(TAG, "Event Received :" + event.getEvent().name() + " infos : " + event.getInfos());
    }

    @Override
    public void onError(final Throwable error) {}

    @Override
    public void onComplete() {}
}
