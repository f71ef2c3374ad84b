/*
 * When a row is tapped, passes its URL to the callback that was given to loadEntries.
 */
package com.obvavik.peregrine.blocking;

import android.view.View;

final
class UrlClickListener implements View.OnClickListener {

    UrlClickListener(String url, ListLoader listLoader) {
        this.url = url;
        this.listLoader = listLoader;
    }

    final String url;
    final ListLoader listLoader;

    @Override
    public final void onClick(View it) {
        this.listLoader.callback.invoke(this.url);
    }
}
