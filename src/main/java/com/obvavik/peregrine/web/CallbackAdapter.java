/*
 * Wraps a one-argument Kotlin function as a WebView ValueCallback of strings, passing each
 * received value to it unchanged.
 */
package com.obvavik.peregrine.web;

import kotlin.jvm.functions.Function1;

import android.webkit.ValueCallback;

final class CallbackAdapter implements ValueCallback<String> {
    @Override
    public final void onReceiveValue(String o) {
        this.callback.invoke(o);
    }

    private final Function1 callback;

    CallbackAdapter(Function1 callback) {
        this.callback = callback;
    }
}
