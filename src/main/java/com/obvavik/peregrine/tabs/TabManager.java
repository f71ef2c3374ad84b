/*
 * Keeps the ordered list of open TabViews and places each tab's title view in tabsContainer. The
 * active tab is the visible one. addTab wires a tap listener in which tap value 1 closes the tab
 * and any other value activates it. Closing the visible tab activates a neighbour. saveTabs stores
 * each tab's URL under one key, prefixing the visible tab with "active:" and skipping data: and
 * release pages; restoreTabs rebuilds tabs from that list and then deletes the key. TabListener is
 * told about additions, activations and removals.
 */
package com.obvavik.peregrine.tabs;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import android.content.Context;
import android.view.ViewGroup;

import com.obvavik.peregrine.blocking.BrowserSettings;
import com.obvavik.peregrine.web.PeregrineWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the open browser tabs and their title views.
 */
public final class TabManager {

    private final ArrayList<TabView> tabs;
    private final TabListener tabInterface;
    private final ViewGroup tabsContainer;

    public TabManager(ViewGroup tabsView, TabListener tabInterface) {
        this.tabsContainer = tabsView;
        this.tabInterface = tabInterface;
        this.tabs = new ArrayList<>();
    }

    private static final String savedTabsKey = "savedTabs";
    public static final TabManagerCompanion Companion = new TabManagerCompanion(null);

    /**
     * Does nothing if the tab is already visible. The current tab must be looked up and hidden
     * before the new one is shown; otherwise getActiveTab could return the wrong tab.
     */
    private void activateTab(TabView tab) {
        if (!tab.isVisible()) {
            getActiveTab().hide();
            tab.show();
            tabInterface.onTabActivated();
            tab.getWebView().onShown();
        }
    }

    /**
     * Matches tabs by their web view's view id and returns null when no tab matches.
     */
    public final TabView findTabById(int id) {
        Iterator<TabView> tab = this.tabs.iterator();
        while (tab.hasNext()) {
            TabView next = tab.next();
            if (next.getWebView().getId() == id) {
                return next;
            }
        }
        return null;
    }

    public final void forEachTab(Function1<? super TabView, Unit> forEachTab) {
        Intrinsics.checkNotNullParameter(forEachTab, "callback");
        Iterator<TabView> itTab = this.tabs.iterator();
        while (itTab.hasNext()) {
            forEachTab.invoke(itTab.next());
        }
    }

    public final void removeTab(TabView tab) {
        Intrinsics.checkNotNullParameter(tab, "tab");
        // The index is read before removal so a neighbour can be chosen. Example with tabs [A, B,
        // C]: closing visible C at index 2 activates B at index 1; closing visible A at index 0
        // activates B, which is now at index 0.
        int i = this.tabs.indexOf(tab);
        boolean isVisible = tab.isVisible();
        tab.remove();
        this.tabs.remove(tab);
        if (!this.tabs.isEmpty() && isVisible) {
            ArrayList arrayList = this.tabs;
            int pos = (i == 0) ? i : i - 1;
            Object obj = arrayList.get(pos);
            Intrinsics.checkNotNullExpressionValue(obj, "tabs[if (pos == 0) pos else pos - 1]");
            activateTab((TabView) obj);
        }
        this.tabInterface.onTabsChanged();
    }

    public final void addTab(TabView tab, boolean visible) {
        Intrinsics.checkNotNullParameter(tab, "tab");
        this.tabs.add(tab);
        // Local listener class that captures the tab being added; value 1 means the close control
        // was tapped.
        final class TabTapListener extends Lambda implements Function1 {
            @Override
            public Object invoke(Object p1) {
                onTap(((Number) p1).intValue());
                return Unit.INSTANCE;
            }

            public final void onTap(int closeTap) {
                if (closeTap == 1) {
                    removeTab(tab);
                } else {
                    activateTab(tab);
                }
            }

            TabTapListener() {
                super(1);
            }
        }

        TabTapListener tabTapListener = new TabTapListener();
        tab.setOnTapListener(tabTapListener);
        // Inserts the title before the container's last child, so whatever child is last stays
        // last. With 3 children, the title goes in at index 2.
        this.tabsContainer.addView(tab.getTitleView(), this.tabsContainer.getChildCount() - 1);
        this.tabInterface.onTabAdded(tab);

        if (visible) {
            activateTab(tab);
        } else {
            // A tab added in the background is only highlighted, not shown.
            tab.highlight();
        }
    }

    public final void saveTabs(BrowserSettings preferences) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        String key = savedTabsKey;
        Iterable iTab = (Iterable) this.tabs;
        Collection objCollection = (Collection) (new ArrayList());
        Iterator itTab = iTab.iterator();
        Iterator iterator = itTab;
        // The first pass drops tabs on data: URLs or the release page. The null check throws if a
        // web view has no URL.
        while (itTab.hasNext()) {
            Object obj = iterator.next();
            TabView tab = (TabView) obj;
            Boolean boolUrl;

            String url = tab.getWebView().getUrl();
            Intrinsics.checkNotNullExpressionValue(url, "it.webView.url");

            if (!(StringsKt.startsWith(url, "data:", false))) {
                String it = tab.getWebView().getUrl();
                Intrinsics.checkNotNullExpressionValue(it, "it.webView.url");
                boolUrl = (StringsKt.startsWith(it, "https://browser.example/release/", false));
            } else {
                boolUrl = true;
            }

            if (!boolUrl) {
                objCollection.add(obj);
            }
        }

        ArrayList<String> savedUrls = new ArrayList<>();
        Iterator itObjCollection = ((List) objCollection).iterator();
        while (itObjCollection.hasNext()) {
            TabView tab = (TabView) itObjCollection.next();
            savedUrls.add(new StringBuilder().append(tab.isVisible() ? "active:" : "").append(tab.getWebView().getUrl()).toString());
        }

        preferences.setPreference(key, (Object) savedUrls);
    }

    public final void restoreTabs(BrowserSettings preferences, WeakReference<Context> context) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Intrinsics.checkNotNullParameter(context, "context");
        Iterable objStringList = (Iterable) preferences.getStringList(savedTabsKey);
        Iterator itStringList = objStringList.iterator();
        while (itStringList.hasNext()) {
            String tabUrl = (String) itStringList.next();
            // Every occurrence of "active:" is removed from the URL, and a tab is made visible
            // only if its string starts with that prefix.
            addTab(new TabView(context, StringsKt.replace(tabUrl, "active:", "", false), false), StringsKt.startsWith(tabUrl, "active:", false));
        }
        // No saved tab was marked active when the shown one was an own page, so show the first.
        if (!this.tabs.isEmpty()) {
            // activateTab does nothing if a tab is already visible; otherwise getActiveTab falls
            // back to the first tab, which is then shown.
            activateTab(getActiveTab());
        }
        // The key is deleted after reading, so a saved set of tabs is restored at most once.
        preferences.removePreference(savedTabsKey);
    }

    public final boolean isEmpty() {
        return this.tabs.isEmpty();
    }

    /**
     * Returns the first visible tab, or the first tab if none is visible. If the list is empty,
     * tabs.get(0) throws, so callers need at least one tab.
     */
    public final TabView getActiveTab() {
        TabView obj;
        Iterator itTabs = ((ArrayList) this.tabs).iterator();
        while (true) {
            if (!itTabs.hasNext()) {
                obj = null;
                break;
            }
            Object next = itTabs.next();
            if (!((TabView) next).isVisible()) continue;
            obj = (TabView) next;
            break;
        }
        TabView activeTab = obj;
        return activeTab != null ? activeTab : tabs.get(0);
    }

    public final PeregrineWebView getActiveWebView() {
        return getActiveTab().getWebView();
    }

    /**
     * Removes each tab's views and empties the list without notifying tabInterface.
     */
    public final void clearTabs() {
        Iterator itTabs = (this.tabs).iterator();
        while (itTabs.hasNext()) {
            TabView tab = (TabView) itTabs.next();
            tab.remove();
        }

        tabs.clear();
    }

    public interface TabListener {
        void onTabsChanged();

        void onTabAdded(TabView tabView);

        void onTabActivated();
    }

    public static final class TabManagerCompanion {
        private TabManagerCompanion() {
        }

        public TabManagerCompanion(DefaultConstructorMarker eVar) {
            this();
        }
    }
}
