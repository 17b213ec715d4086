package com.evdarix.lib.mlkc.operations.base;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the library's operations.
 *
 * An operation is enqueued on a {@link KCContext}, which posts {@link #execute()} to the thread of
 * its {@link Worker}. The operation ends with one triggerSuccess or triggerFailure call, from any
 * thread: the result is stored, {@link #finish()} runs on that thread, the operation leaves the
 * pending list, and its listeners are told on the main thread. Later trigger calls are ignored.
 */
public abstract class KCBaseOperation<Self extends KCBaseOperation<Self, Resp>, Resp> {

    public static final String LOG_TAG = KCBaseOperation.class.getSimpleName();

    /** Code of the failure reported when an operation is cancelled. */
    public static final int CANCELLED_ERROR_CODE = -3;

    /** Operations enqueued and not yet finished, in enqueue order. */
    private static final List<KCBaseOperation> sPendingOperations = new ArrayList<>();

    public enum Worker {
        MAIN,
        BACKGROUND,
        RSS
    }

    public interface Listener<Op extends KCBaseOperation, R> {
        void onSuccess(Op operation, R response);

        void onFailure(Op operation, Error error);
    }

    public static class Error {
        public final int code;
        public final String message;

        public Error(int code, @Nullable String message) {
            this.code = code;
            this.message = message;
        }

        @NonNull
        @Override
        public String toString() {
            return "Error(" + code + ", " + message + ")";
        }
    }

    // ----- Attributes -----

    public final KCContext mKCCtx;
    private final Worker mWorker;
    private volatile Listener<Self, Resp> mListener;
    private volatile Listener<Self, Resp> mPrivateListener;
    private volatile boolean mCancelled;
    private boolean mFinished;
    private Resp mResult;
    private Error mResultError;

    protected KCBaseOperation(@NonNull KCContext context, @NonNull Worker worker) {
        this.mKCCtx = context;
        this.mWorker = worker;
    }

    // ----- Work -----

    /** Does the work; runs on the worker's thread. */
    public abstract void execute();

    /** Called once the result is stored, on the thread that triggered it. */
    public abstract void finish();

    /**
     * Marks the operation pending and posts {@link #execute()} to its worker. Called by
     * {@link KCContext#enqueueOperation(KCBaseOperation)}.
     */
    public final void start() {
        synchronized (sPendingOperations) {
            sPendingOperations.add(this);
        }
        final Handler handler;
        switch (mWorker) {
            case MAIN:
                handler = mKCCtx.getMainHandler();
                break;
            case RSS:
                handler = mKCCtx.getRssHandler();
                break;
            default:
                handler = mKCCtx.getBackgroundHandler();
        }
        handler.post(() -> {
            // An operation cancelled while queued has already ended.
            if (!isFinished()) {
                execute();
            }
        });
    }

    /** Ends the operation with a cancellation failure, unless it has already ended. */
    public void cancel() {
        mCancelled = true;
        triggerFailure(CANCELLED_ERROR_CODE, "Operation was cancelled.");
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public synchronized boolean isFinished() {
        return mFinished;
    }

    public Worker getWorker() {
        return mWorker;
    }

    // ----- Listeners -----

    public void setListener(@Nullable Listener<Self, Resp> listener) {
        this.mListener = listener;
    }

    @Nullable
    public Listener<Self, Resp> getListener() {
        return mListener;
    }

    /** A second listener, for code that follows an operation another one has started. */
    public void setPrivateListener(@Nullable Listener<Self, Resp> listener) {
        this.mPrivateListener = listener;
    }

    // ----- Result -----

    @Nullable
    public synchronized Resp getResult() {
        return mResult;
    }

    /** The failure of the operation; null when it succeeded or has not ended. */
    @Nullable
    public synchronized Error getResultError() {
        return mResultError;
    }

    public void triggerSuccess(Resp response) {
        complete(response, null);
    }

    public void triggerFailure() {
        triggerFailure(new Error(-1, "Operation failed."));
    }

    public void triggerFailure(String message) {
        triggerFailure(new Error(-1, message));
    }

    public void triggerFailure(int code, String message) {
        triggerFailure(new Error(code, message));
    }

    public void triggerFailure(String tag, String message) {
        Log.e(tag, message);
        triggerFailure(new Error(-1, message));
    }

    public void triggerFailure(@NonNull Error error) {
        complete(null, error);
    }

    @SuppressWarnings("unchecked")
    private void complete(final Resp response, final Error error) {
        synchronized (this) {
            if (mFinished) {
                Log.d(LOG_TAG, getClass().getSimpleName() + " already finished, result ignored: " + error);
                return;
            }
            mFinished = true;
            mResult = response;
            mResultError = error;
        }
        if (error != null) {
            Log.w(LOG_TAG, getClass().getSimpleName() + " failed: " + error);
        }

        try {
            finish();
        } finally {
            synchronized (sPendingOperations) {
                sPendingOperations.remove(this);
            }
        }

        final Self self = (Self) this;
        mKCCtx.getMainHandler().post(() -> {
            for (Listener<Self, Resp> listener : new Listener[]{mListener, mPrivateListener}) {
                if (listener == null) {
                    continue;
                }
                if (error == null) {
                    listener.onSuccess(self, response);
                } else {
                    listener.onFailure(self, error);
                }
            }
        });
    }

    // ----- Pending operations -----

    @NonNull
    public static <T extends KCBaseOperation> List<T> getPendingOperations(@NonNull Class<T> operationClass) {
        final List<T> operations = new ArrayList<>();
        synchronized (sPendingOperations) {
            for (KCBaseOperation operation : sPendingOperations) {
                if (operationClass.isInstance(operation)) {
                    operations.add(operationClass.cast(operation));
                }
            }
        }
        return operations;
    }

    @Nullable
    public static <T extends KCBaseOperation> T getFirstPendingOperation(@NonNull Class<T> operationClass) {
        final List<T> operations = getPendingOperations(operationClass);
        return operations.isEmpty() ? null : operations.get(0);
    }
}
