/*
 * Stateless helpers for URL strings: MIME type lookup, resolving a link against a page URL, and
 * telling addresses apart from other text. resolveUrl uses isValidUrl to decide whether a link
 * already stands on its own.
 */
package com.obvavik.peregrine.url

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.Locale

object UrlUtils {
    fun getMimeType(context: Context, url: String): String {
        val uri = Uri.parse(url)
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            return context.contentResolver.getType(Uri.parse(url)) ?: "*/*"
        }
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (fileExtension != null) {
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.getDefault()))
            if (mimeType != null) return mimeType
        }
        return "*/*"
    }

    fun resolveUrl(main: String, relative: String) = try {
        when {
            // A protocol-relative link always gets https, whatever the page's scheme.
            relative.startsWith("//") -> "https:${relative}"
            !isValidUrl(relative) -> URL(URL(main), relative).toString()
            main.startsWith("https://") && relative.startsWith("http://") -> relative.replace("http://", "https://")
            else -> relative
        }
    } catch (ex: MalformedURLException) {
        ""
    }

    fun isHostAddress(url: String) : Boolean {
        var editedUrl = url.replace("http://", "").replace("https://", "")
        return editedUrl.contains(":") && !editedUrl.contains(".") && !editedUrl.contains(" ")
                && !editedUrl.matches("^(geo|mailto|tel|market):.*".toRegex())
                || editedUrl.matches("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$".toRegex())
    }

    fun isValidUrl(url: String) : Boolean {
        try {
            var editedUrl = url
            if (!editedUrl.startsWith("http") && !editedUrl.startsWith("ftp://")) {
                editedUrl = "https://$editedUrl"
            }
            URL(editedUrl).toURI()
            // Parsing alone is not enough, since a dot is also required, so "localhost" returns
            // false.
            return editedUrl.contains(".")
        } catch (ignored: MalformedURLException) {
        } catch (ignored: URISyntaxException) { }
        return false
    }

    fun getFileName(url: String) = URL(url).path.substring(URL(url).path.lastIndexOf("/") + 1)
}
