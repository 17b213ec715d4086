/*
 * Holds the app and user keys, decoded from hex strings, with a weak reference to an Android
 * Context, and derives a token from the two keys through the native layer.
 */
package com.evdarix.foundation;

import android.content.Context;

import java.lang.ref.WeakReference;

public class FoundationContext {
    public final byte[] appKey;
    public WeakReference contextRef;
    public final byte[] usrKey;

    public FoundationContext(Context context, String appKey, String usrKey) {
        this.contextRef = new WeakReference(context);
        this.appKey = HexBin.decode(appKey);
        this.usrKey = HexBin.decode(usrKey);
    }

    /**
     * Returns null once the Context has been garbage-collected, since only a weak reference is
     * held.
     */
    public Context getContext() {
        return (Context) this.contextRef.get();
    }

    public byte[] getApp() {
        return this.appKey;
    }

    public byte[] getUsr() {
        return this.usrKey;
    }

    public String getToken() {
        byte[] token = new byte[16];
        CLayer.mlu_get_token(token, this.appKey, this.usrKey);
        return HexBin.encode(token);
    }
}
