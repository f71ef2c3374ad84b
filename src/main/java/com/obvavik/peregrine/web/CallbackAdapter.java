package com.obvavik.peregrine.web;

import android.webkit.ValueCallback;

/**
 * Bridges a WebView ValueCallback to the stored callback, passing each value on unchanged.
 */
final class CallbackAdapter implements ValueCallback {
    @Override
    public final void onReceiveValue(Object o) {
        this.callback.a(o);
    }

    private final a.d.a.b callback;

    CallbackAdapter(a.d.a.b callback) {
        this.callback = callback;
    }
}
