/*
 * Keeps three persisted string lists (bookmarks, downloads and history), loads them from
 * BrowserSettings when constructed, and renders them page by page into a LinearLayout. addEntry
 * appends to a list and writes the whole list back under its key. Bookmark and history entries are
 * stored as JSON array strings of url and title, with history also storing day, month and year;
 * downloads are stored as bare URLs. Deleting happens in two steps: markForRemoval queues indices,
 * and clearMarkedEntries applies them and persists the list. loadEntries posts a ListLoader that
 * reads and updates the dateBoundary and firstLoad state held here, so date headers continue
 * correctly across pages.
 */
package com.obvavik.peregrine.blocking;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavik.browse.R;
import com.obvavik.peregrine.url.UrlUtils;
import com.obvavik.peregrine.url.ViewTinter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class BrowseStore {

    /**
     * Date of the most recent header written while rendering. A fresh load sets it to tomorrow, so
     * an entry dated today already counts as earlier and gets a header.
     */
    Calendar dateBoundary;
    /**
     * True until ListLoader renders its first row. While true, that row clears the progress bar
     * and a date header gets only the normal top margin.
     */
    boolean firstLoad;
    private final BrowserSettings preferences;
    private final ArrayList<String> bookmarks;
    private final ArrayList<String> downloads;
    final ArrayList<String> history;
    /**
     * Positions queued for deletion, one list per type. They index the list as it stood when they
     * were marked, so they stay valid only until clearMarkedEntries applies them.
     */
    private final ArrayList<Integer> removedBookmarkIndices;
    private final ArrayList<Integer> removedDownloadIndices;
    private final ArrayList<Integer> removedHistoryIndices;

    /**
     * Each of the three stored lists goes through the same filter: every string is parsed as a
     * HistoryEntry with index 0 and kept unless it reports a special page. The cast at the end
     * works because the collection was built as an ArrayList.
     */
    public BrowseStore(BrowserSettings preferences) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        this.preferences = preferences;
        Iterable bookmarks = this.preferences.getStringList(bookmarksKey);
        Collection objCollection = (Collection) (new ArrayList());
        Iterator itStoreBookmarks = bookmarks.iterator();
        Iterator iterator = itStoreBookmarks;
        while (itStoreBookmarks.hasNext()) {
            Object next = iterator.next();
            String it = (String) next;
            HistoryEntry obj = (HistoryEntry) new HistoryEntry(it, 0);
            HistoryEntry entry = obj;
            if (!entry.isSpecialPage()) {
                objCollection.add(next);
            }
        }
        this.bookmarks = (ArrayList<String>) (List) objCollection;
        Iterable downloads = this.preferences.getStringList(downloadsKey);
        objCollection = (Collection) (new ArrayList());
        itStoreBookmarks = downloads.iterator();
        iterator = itStoreBookmarks;
        while (itStoreBookmarks.hasNext()) {
            Object next = iterator.next();
            String it = (String) next;
            HistoryEntry obj = (HistoryEntry) new HistoryEntry(it, 0);
            HistoryEntry entry = obj;
            if (!entry.isSpecialPage()) {
                objCollection.add(next);
            }
        }
        this.downloads = (ArrayList<String>) (List) objCollection;
        Iterable history = this.preferences.getStringList(historyKey);
        objCollection = (Collection) (new ArrayList());
        itStoreBookmarks = history.iterator();
        iterator = itStoreBookmarks;
        while (itStoreBookmarks.hasNext()) {
            Object next = iterator.next();
            String it = (String) next;
            HistoryEntry obj = (HistoryEntry) new HistoryEntry(it, 0);
            HistoryEntry entry = obj;
            if (!entry.isSpecialPage()) {
                objCollection.add(next);
            }
        }
        this.history = (ArrayList<String>) (List) objCollection;
        this.removedBookmarkIndices = new ArrayList<>();
        this.removedDownloadIndices = new ArrayList<>();
        this.removedHistoryIndices = new ArrayList<>();
        this.firstLoad = true;
    }

    public static final String bookmarksKey = "bookmarks";
    public static final String downloadsKey = "downloads";
    public static final String historyKey = "history";
    /**
     * Lets other classes read the three keys through getters, as EntryLongClickListener does for
     * the history type.
     */
    public static final BrowseStoreCompanion Companion = new BrowseStoreCompanion(null);

    public static final class BrowseStoreCompanion {
        public final String getBookmarksType() {
            return BrowseStore.getBookmarksKey();
        }

        public final String getDownloadsType() {
            return BrowseStore.getDownloadsKey();
        }

        public final String getHistoryType() {
            return BrowseStore.getHistoryKey();
        }

        private BrowseStoreCompanion() {
        }

        public BrowseStoreCompanion(kotlin.jvm.internal.DefaultConstructorMarker eVar) {
            this();
        }
    }

    /**
     * Builds a row or header, appends it to the layout and returns it. Margins and padding are
     * 8dp. Example with 1dp = 3px: padding is 24px, and a header after the first gets a top margin
     * of 24 × 4 = 96px. Headers use 24sp text and rows use 14sp.
     */
    TextView createEntryView(LinearLayout layout, boolean isHeader) {
        TextView entryView = new TextView(layout.getContext());
        int oneDp = layout.getResources().getDimensionPixelSize(R.dimen.size_1dp);
        int padding8 = oneDp * 8;
        ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int n = padding8;
        // date headers after the first one get extra space above them
        int n2 = isHeader ? (firstLoad ? 1 : 4) : 1;
        margins.topMargin = padding8 * n2;
        margins.bottomMargin = n;
        margins.setMarginEnd(n);
        margins.setMarginStart(n);
        entryView.setLayoutParams(margins);
        entryView.setPaddingRelative(n, n, n, n);
        entryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHeader ? 24.0F : 14.0F);

        if (!isHeader) {
            // Only rows get a background, dark or white depending on night mode; headers stay
            // transparent.
            entryView.setBackgroundColor((preferences.isNightTime() ? 0xff303030 : 0xffffffff));
        }

        ViewTinter.instance.tintView(entryView, preferences.isNightTime());
        layout.addView(entryView);
        return entryView;
    }

    /**
     * Only queues the position; the list itself is unchanged until clearMarkedEntries runs.
     */
    boolean markForRemoval(int position, String type) {
        return removedIndicesForType(type).add(position);
    }

    /**
     * Any type other than history or bookmarks falls through to the downloads list.
     */
    ArrayList<String> listForType(String type) {
        return (ArrayList) (Intrinsics.areEqual((Object) type, (Object) historyKey) ? this.history :
                (Intrinsics.areEqual((Object) type, (Object) bookmarksKey) ? this.bookmarks : this.downloads));
    }

    /**
     * This fallback differs from listForType: any type other than bookmarks or downloads maps to
     * the history queue.
     */
    private ArrayList<Integer> removedIndicesForType(String type) {
        return Intrinsics.areEqual((Object) type, (Object) bookmarksKey) ? removedBookmarkIndices :
                (Intrinsics.areEqual((Object) type, (Object) downloadsKey) ? removedDownloadIndices : removedHistoryIndices);
    }

    private static String getBookmarksKey() {
        return bookmarksKey;
    }

    private static String getDownloadsKey() {
        return downloadsKey;
    }

    private static String getHistoryKey() {
        return historyKey;
    }

    /**
     * Writes the whole in-memory list under the type's key, replacing what was stored.
     */
    private void persistType(String type) {
        preferences.setPreference(type, (Object) listForType(type));
    }

    /**
     * Each type's queue is cleared even when empty, but the list is persisted only if something
     * was actually removed.
     */
    public final void clearMarkedEntries() {
        String[] strArray = new String[]{bookmarksKey, downloadsKey, historyKey};

        for (String type : strArray) {
            ArrayList removeList = removedIndicesForType(type);

            if (!removeList.isEmpty()) {
                // remove from the highest index down so earlier removals don't shift later ones
                CollectionsKt.sort((List) removeList);
                // Sorting and then reversing means a queue of [5, 2] removes index 5 first and
                // then index 2, so index 2 still refers to the element that was marked.
                Iterator itRemoveList = ((Iterable) CollectionsKt.reversed((Iterable) removeList)).iterator();
                Iterator iterator = itRemoveList;
                while (itRemoveList.hasNext()) {
                    Object next = iterator.next();
                    int index = ((Number) next).intValue();
                    // The index is unboxed to int, so this calls remove(int) and removes by
                    // position, not by value.
                    listForType(type).remove(index);
                }

                persistType(type);
            }

            removeList.clear();
        }
    }

    /**
     * Offset counts entries already shown from the end of the list. For a list of 250: offset 0
     * gives end 250 and start 150; offset 100 gives 150 and 50; offset 200 gives 50 and −50, which
     * is clamped to 0.
     */
    public final void loadEntries(LinearLayout view, String type, int offset, Function1<? super String, Unit> callback) {
        int pageSize = 100;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(callback, "callback");
        int oneDp = view.getResources().getDimensionPixelSize(R.dimen.size_1dp);
        int padding8 = oneDp * 8;

        // A fresh load resets the header state, applies pending deletions before the list size is
        // read below, and replaces the layout's contents with a single teal progress bar.
        if (offset == 0) {
            this.dateBoundary = Calendar.getInstance();
            Calendar nextDay = this.dateBoundary;
            if (nextDay != null) nextDay.add(Calendar.DATE, 1);
            this.firstLoad = true;
            clearMarkedEntries();
            view.removeAllViews();
            ProgressBar pb = new ProgressBar(view.getContext());
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ProgressBar progressBar = pb;
            int marginAmount = padding8;
            params.topMargin = marginAmount;
            params.bottomMargin = marginAmount;
            params.setMarginEnd(marginAmount);
            params.setMarginStart(marginAmount);
            progressBar.setLayoutParams(params);
            progressBar.getIndeterminateDrawable().clearColorFilter();
            progressBar.getIndeterminateDrawable().setColorFilter(0xff009688, PorterDuff.Mode.SRC_IN);
            view.addView(progressBar);
        }

        int end = ((ArrayList<String>) this.listForType(type)).size() - offset;
        int start = end - pageSize;

        if (start <= 0) {
            start = 0;
        }

        // With nothing left to show, the layout is emptied, and that includes the progress bar.
        if (end == 0) {
            view.removeAllViews();
        } else {
            (new Handler()).post(new ListLoader(this, start, end, type, view, callback, pageSize, padding8, offset));
        }
    }

    /**
     * Empties the in-memory list, its stored preference and its pending removals.
     */
    public final void clearType(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        ((ArrayList<String>) this.listForType(type)).clear();
        removedIndicesForType(type).clear();
        preferences.clearPreferences(type);
    }

    /**
     * Nothing is stored for data: URLs or for the fixed release URL prefix. A JSONException
     * anywhere below skips the write entirely.
     */
    public final void addEntry(String type, String url, String title) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(title, "title");

        if (StringsKt.startsWith(url, "data:", false)) return;
        if (StringsKt.startsWith(url, "https://browser.example/release/", false)) return;

        try {
            // A download is stored as a bare URL and is skipped if it is already present.
            if (Intrinsics.areEqual((Object) type, (Object) downloadsKey)) {
                if (this.downloads.contains(url)) {
                    return;
                }
                ArrayList<String> target = this.downloads;
                target.add(url);
            } else {
                try {
                    if (Intrinsics.areEqual((Object) type, (Object) historyKey) && this.history.size() > 0 &&
                            Intrinsics.areEqual((Object) (new URL(url).getHost() + new URL(url).getPath()),
                                    (Object) (new URL(new JSONArray(this.history.get(history.size() - 1)).getString(0)).getHost() + new URL(new JSONArray(history.get(history.size() - 1)).getString(0)).getPath()))) {
                        if (UrlUtils.INSTANCE.isValidUrl(title)) {
                            return;
                        }
                        this.history.remove(history.size() - 1);
                    }
                } catch (MalformedURLException ignored) {
                }

                JSONArray arrHistory = new JSONArray();
                arrHistory.put(0, url);
                arrHistory.put(1, title);
                if (Intrinsics.areEqual((Object) type, (Object) historyKey)) {
                    arrHistory.put(2, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    // Calendar.MONTH counts from zero, so adding 1 stores months as 1–12.
                    arrHistory.put(3, Calendar.getInstance().get(Calendar.MONTH) + 1);
                    arrHistory.put(4, Calendar.getInstance().get(Calendar.YEAR));
                }
                url = arrHistory.toString();

                // A bookmark is compared as the full JSON string, so the same URL with a different
                // title is added again.
                if (!Intrinsics.areEqual((Object) type, (Object) bookmarksKey) || !this.bookmarks.contains(url)) {
                    ArrayList<String> target;
                    target = Intrinsics.areEqual((Object) type, (Object) historyKey) ? this.history : bookmarks;
                    target.add(url);
                }
            }

            persistType(type);
        } catch (JSONException e) {
        }
    }
}
