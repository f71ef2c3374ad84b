/*
 * Runs after loadEntries posts it and builds rows for list indices start to end − 1 in reverse
 * order. Each entry that is not a special page may first get a date header, then a row showing its
 * bold title over its domain, with listeners for tap and long-press. The first rendered row clears
 * the layout, which removes the progress bar. Because dateBoundary and firstLoad live on
 * BrowseStore, a later page continues header dates and spacing from where the previous page
 * stopped. A "Load more" button is appended while older entries remain.
 */
package com.obvavik.peregrine.blocking;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntProgression;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;

import com.obvavik.peregrine.url.ViewTinter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Renders one page of stored entries into the list, newest first.
 */
final class ListLoader implements Runnable {

    /**
     * The offset is kept so Load more can request the next page.
     */
    ListLoader(BrowseStore browseStore, int start, int end, String type, LinearLayout layout, Function1 callback, int pageSize, int padding8, int offset) {
        this.browseStore = browseStore;
        this.start = start;
        this.end = end;
        this.type = type;
        this.layout = layout;
        this.callback = callback;
        this.pageSize = pageSize;
        this.padding = padding8;
        this.offset = offset;
    }

    final BrowseStore browseStore;
    final int start;
    final int end;
    final String type;
    final LinearLayout layout;
    final Function1 callback;
    final int pageSize;
    final int padding;
    final int offset;

    @Override
    public final void run() {
        // Walks the range backwards: start 150 and end 250 give indices 249 down to 150, so the
        // newest entries, at the end of the list, come first.
        Iterable arrIterable = (Iterable) RangesKt.reversed((IntProgression) RangesKt.until(this.start, this.end));
        Collection arrCollection = (Collection) new ArrayList(CollectionsKt.collectionSizeOrDefault(arrIterable, 10));
        Iterator itArrIterable = arrIterable.iterator();
        Iterator iterator = itArrIterable;

        while (itArrIterable.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            Object obj = this.browseStore.listForType(this.type).get(index);
            Intrinsics.checkNotNullExpressionValue(obj, "getListByType(type)[it]");
            String maybeEntry = (String) obj;
            arrCollection.add(new HistoryEntry(maybeEntry, index));
        }

        Iterator entriesIterator = ((List) arrCollection).iterator();
        Iterator iterator1 = entriesIterator;
        while (entriesIterator.hasNext()) {
            Object next = iterator1.next();
            HistoryEntry entry = (HistoryEntry) next;

            // A special page produces no row and leaves firstLoad unchanged.
            if (entry.isSpecialPage()) continue;

            if (this.browseStore.firstLoad) {
                this.layout.removeAllViews();
            }

            Calendar firstEntry = this.browseStore.dateBoundary;
            if (firstEntry != null) {
                // An entry with no date is compared against dateBoundary itself; after() is false,
                // so no header is written. A header appears only when the entry is strictly
                // earlier than the last header, and dateBoundary then moves to that entry's date.
                if (firstEntry.after(entry.getDate() != null ? entry.getDate() : this.browseStore.dateBoundary)) {
                    this.browseStore.dateBoundary = entry.getDate();

                    TextView view = this.browseStore.createEntryView(this.layout, true);
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

                    if (this.browseStore.dateBoundary == null) {
                        Intrinsics.throwNpe();
                    }

                    view.setText(formatter.format(this.browseStore.dateBoundary.getTime()));
                }
            }

            String host;

            try {
                host = new URL(entry.getUrl()).getHost();
            } catch (MalformedURLException ignored) {
                host = entry.getUrl();
            }

            Intrinsics.checkNotNullExpressionValue(host, "try{ URL(it.url).host } \u2026edURLException){ it.url }");
            String domain = StringsKt.replace(host, "www.", "", false);

            TextView historyView = this.browseStore.createEntryView(this.layout, false);
            // The text is the title, a newline, then the domain. about: URLs are shown in full,
            // and the bold span covers only the title's characters.
            CharSequence sequence = (CharSequence) new StringBuilder().append("").append(entry.getTitle()).append('\n')
                    .append(StringsKt.startsWith(entry.getUrl(), "about:", false) ? entry.getUrl() : domain).toString();
            SpannableString spannable = new SpannableString(sequence);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, entry.getTitle().length(), 0);
            historyView.setText((CharSequence) spannable);

            String entryUrl = entry.getUrl();
            historyView.setOnClickListener((View.OnClickListener) new UrlClickListener(entryUrl, this));

            String entryDomain = domain;
            TextView entryView = historyView;
            int n = entry.getType();
            final int entryIndex = n;
            final String domain1 = entryDomain;

            entryView.setOnLongClickListener((View.OnLongClickListener) new EntryLongClickListener(entryView, domain1, entryIndex, this));
            // Cleared after the first row so later rows don't wipe the layout and later headers
            // get the larger top margin.
            this.browseStore.firstLoad = false;
        }

        // True exactly when start is above 0, meaning older entries remain. With end 150 and page
        // size 100 the button is shown; with end 50 it is not.
        if (this.end - this.pageSize > 0) {
            LinearLayout view = this.layout;
            Context context = view.getContext();
            View button = new Button(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.MarginLayoutParams layoutParams1 = params;
            int customMargin = (this.padding);
            layoutParams1.topMargin = ((int) customMargin);
            params.bottomMargin = ((int) customMargin * 2);
            params.setMarginEnd((int) customMargin);
            params.setMarginStart((int) customMargin);

            Button button1 = (Button) button;
            button1.setLayoutParams(params);
            button1.setPaddingRelative((int) customMargin, (int) customMargin, (int) customMargin, (int) customMargin);
            button1.setBackgroundColor(0xff009688);

            // Tinted with the night flag set regardless of the actual mode, which suits the fixed
            // teal background.
            ViewTinter.instance.tintView(button1, true);
            button1.setText((CharSequence) "Load more");
            button1.setGravity(Gravity.CENTER);

            button1.setOnClickListener((View.OnClickListener) new LoadMoreListener(button1, this));
            view.addView(button1);
        }
    }
}
