/*
 * Handles a tap on "Load more" by hiding the button and requesting the next page at offset plus
 * page size. Because that offset is nonzero, loadEntries neither resets headers nor clears the
 * rows already shown.
 */
package com.obvavik.peregrine.blocking;

import android.view.View;
import android.widget.Button;

final class LoadMoreListener implements View.OnClickListener {

    LoadMoreListener(Button button, ListLoader listLoader) {
        this.button = button;
        this.listLoader = listLoader;
    }

    final Button button;
    final ListLoader listLoader;

    @Override
    public final void onClick(View it) {
        this.button.setVisibility(View.GONE);
        this.listLoader.browseStore.loadEntries(this.listLoader.layout, this.listLoader.type, this.listLoader.offset + this.listLoader.pageSize, this.listLoader.callback);
    }
}
