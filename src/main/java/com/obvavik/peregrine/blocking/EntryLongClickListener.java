/*
 * Handles a long press on a rendered row by showing a popup themed for night or day mode. The
 * popup always offers "Delete" and, for the history list, also "Delete all visits to" the row's
 * domain. "Delete" hides the row and only queues its index; the entry is actually removed at the
 * next clearMarkedEntries, for example on the next fresh loadEntries. The domain option applies
 * pending marks, scans the whole history, removes every entry whose host matches, and reloads the
 * list from offset 0.
 */
package com.obvavik.peregrine.blocking;

import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

final class EntryLongClickListener implements View.OnLongClickListener {

    EntryLongClickListener(TextView view, String domain, int entryIndex, ListLoader listLoader) {
        this.view = view;
        this.domain = domain;
        this.entryIndex = entryIndex;
        this.listLoader = listLoader;
    }

    final TextView view;
    final String domain;
    /**
     * Position handed in by ListLoader and used as the list index to remove.
     */
    final int entryIndex;
    final ListLoader listLoader;

    @Override
    public final boolean onLongClick(View it) {
        PopupMenu popup = new PopupMenu((Context) (new ContextThemeWrapper(
            ((Context) this.view.getContext()), (new BrowserSettings(new WeakReference<>(
            this.view.getContext())).isNightTime() ? android.R.style.Theme_Material
            : android.R.style.Theme_Material_Light))), (View) this.view);
        popup.getMenu().add((CharSequence) "Delete");

        if (Intrinsics.areEqual((Object) this.listLoader.type,
                (Object) BrowseStore.Companion.getHistoryType())) {
            popup.getMenu().add((CharSequence) ("Delete all visits to " + this.domain));
        }

        popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) (new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem it) {
                Intrinsics.checkNotNullExpressionValue(it, "it");

                // Menu items are told apart by title; any item other than "Delete" is the domain
                // item.
                if (Intrinsics.areEqual((Object) it.getTitle(), (Object) "Delete")) {
                    EntryLongClickListener.this.view.setVisibility(View.GONE);
                    EntryLongClickListener.this.listLoader.browseStore.markForRemoval(
                        EntryLongClickListener.this.entryIndex, EntryLongClickListener.this.listLoader.type);
                } else {
                    // Pending marks are applied first so that the indices collected below match
                    // the list as it is now.
                    EntryLongClickListener.this.listLoader.browseStore.clearMarkedEntries();
                    Iterable arrInts = (Iterable) RangesKt.until(0, (int) EntryLongClickListener.this
                        .listLoader.browseStore.history.size());
                    Iterator itArrInts = arrInts.iterator();
                    Iterator iterator = itArrInts;

                    while (itArrInts.hasNext()) {
                        String maybeEntry;
                        int index = ((IntIterator) iterator).nextInt();

                        // Takes the host of the stored URL. If that URL cannot be parsed, the raw
                        // URL is compared instead.
                        try {
                            Object obj = EntryLongClickListener.this.listLoader.browseStore
                                .history.get(index);
                            Intrinsics.checkNotNullExpressionValue(obj, "history[it]");
                            maybeEntry = (String) obj;
                            String url = new HistoryEntry(maybeEntry, 0).getUrl();
                            maybeEntry = new URL(url).getHost();
                        } catch (MalformedURLException ignored) {
                            Object obj1 = EntryLongClickListener.this.listLoader.browseStore
                                .history.get(index);
                            Intrinsics.checkNotNullExpressionValue(obj1, "history[it]");
                            maybeEntry = (String) obj1;
                            maybeEntry = new HistoryEntry(maybeEntry, 0).getUrl();
                        }

                        Intrinsics.checkNotNullExpressionValue(maybeEntry, "try{ URL(HubItem(history\u2026ubItem(history[it]).url }");
                        String host = StringsKt.replace(maybeEntry, "www.", "", false);

                        if (Intrinsics.areEqual((Object) host, (Object) EntryLongClickListener.this.domain)) {
                            EntryLongClickListener.this.listLoader.browseStore.markForRemoval(
                                index, (String) BrowseStore.Companion.getHistoryType());
                        }
                    }

                    EntryLongClickListener.this.listLoader.browseStore.clearMarkedEntries();
                    // Offset 0 triggers a full reset and re-render of the list.
                    EntryLongClickListener.this.listLoader.browseStore.loadEntries(
                        EntryLongClickListener.this.listLoader.layout,
                        EntryLongClickListener.this.listLoader.type,
                        0,
                        EntryLongClickListener.this.listLoader.callback);
                }

                return true;
            }
        }));
        popup.show();

        return true;
    }
}
