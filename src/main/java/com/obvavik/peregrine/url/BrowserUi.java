/*
 * Holds shared screen helpers for the browser: a dialog builder themed for day or night, a
 * readable name for a certificate subject, updates to an Activity's progress bar and title and
 * address views, and recursive removal of a directory. The single instance is reached through the
 * static field. Each method works only on its arguments and on views looked up by id, so no state
 * is shared between calls.
 */
package com.obvavik.peregrine.url;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslCertificate;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvavik.browse.R;
import com.obvavik.peregrine.blocking.BrowserSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

public final class BrowserUi {
    public static final BrowserUi instance = new BrowserUi();

    /**
     * A new BrowserSettings is made on each call and asked whether it is night time. The dialog
     * gets the dark Material dialog theme then, and the light one otherwise.
     */
    public final AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(new ContextThemeWrapper(context,
                (new BrowserSettings(new WeakReference<>(context))).isNightTime()
                        ? android.R.style.Theme_Material_Dialog
                        : android.R.style.Theme_Material_Light_Dialog));
    }

    /**
     * Builds the label from the organisation name and the first of the common name and unit name
     * that is a valid URL. With organisation "Org" and a valid common name "host.test", the result
     * is "Org (host.test)". With neither part, the full distinguished name is returned.
     */
    public final String getCertificateName(SslCertificate.DName info) {
        String name = info.getOName();
        String url;
        if (UrlUtils.INSTANCE.isValidUrl(info.getCName()))
            url = info.getCName();
        else if (UrlUtils.INSTANCE.isValidUrl(info.getUName()))
            url = info.getUName();
        else url = "";

        if (!(name.length() == 0) && !(url.length() == 0))
            return name + " (" + url + ")";
        else if (!(name.length() == 0))
            return name;
        else if(!(url.length() == 0))
            return url;
        else return info.getDName();
    }

    private BrowserUi() { }

    /**
     * A null progress hides the bar and sets it to 0, and a value of 100 or more hides it. A value
     * below 100 shows it, so 40 shows the bar at 40. Each block looks the bar up again and does
     * nothing when the Activity or the bar is missing.
     */
    public final void updateProgress(Activity activity, Integer progress) {
        if (activity != null) {
            ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
            if(progressBar != null)
                progressBar.setVisibility(progress instanceof Integer && progress < 100 ?
                        View.VISIBLE : View.GONE);
        }
        if (activity != null) {
            ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
            if(progressBar != null) {
                int i = progress instanceof Integer ? progress : 0;
                progressBar.setProgress(i);
            }
        }
    }

    public final void updateTitleAndUrl(Activity activity, String title, String url) {
        if(activity != null) {
            TextView titleView = (TextView)activity.findViewById(R.id.titleView);
            if(titleView != null) {
                TextView urlView = (TextView)activity.findViewById(R.id.urlView);

                // When title is null, url is dropped below. The title row is then hidden and the
                // address view shows only text taken from url.
                boolean titleMissing = title == null;
                String text = title != null ? title : url != null ? url : "";
                if(titleMissing)
                    url = null;

                boolean hasTitle = !(url == null || url.length() == 0
                        || StringsKt.startsWith(text, "data:", false)
                        || UrlUtils.INSTANCE.isValidUrl(url == null ? "" : url));
                if(hasTitle)
                    titleView.setText(url);

                CharSequence urlText = url;
                if(!StringsKt.startsWith(text, "data:", false)) {
                    if(!StringsKt.startsWith(text, "about:", false)) {
                        try {
                            text = (new URL(text)).getHost();
                        } catch (MalformedURLException e) {
                            // not a parsable URL, show the text unchanged
                        }
                    }

                    urlText = text;
                }
                urlView.setText(urlText);
                // The font size follows the title row: urlFontSize when the row is shown,
                // maxUrlFontSize when it is hidden.
                urlView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(hasTitle
                        ? R.dimen.urlFontSize : R.dimen.maxUrlFontSize));
                titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Deletes depth first and stops at the first child that fails. Entries whose names start with
     * the kept prefix are left in place, so a directory holding one stays non-empty and its own
     * delete returns false. A plain file is just deleted.
     */
    public final boolean deleteDirectory(File dir) {
        boolean successful = true;
        if (dir.isDirectory()) {
            for (String it : dir.list()) {
                // entries of the project's own site are kept
                if (!StringsKt.startsWith(it, "https_browser.example", false)
                        && !deleteDirectory(new File(dir, it))) {
                    successful = false;
                    break;
                }
            }
        }
        return successful && dir.delete();
    }
}
