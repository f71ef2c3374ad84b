/*
 * Fetches data over HTTPS on a background thread and hands the parsed result to an optional
 * callback on the main thread. The type string picks the URL, the request method and how the
 * response is parsed. "source code" HTML-escapes the page, "hosts" turns lines into lowercase hash
 * codes, and "page acceleration" POSTs a JSON body and picks a URL from the reply. Any other type
 * is parsed as suggestion JSON.
 */
package com.obvavik.peregrine.b

import android.os.AsyncTask
import android.text.TextUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FetchTask(private val type: String, private val callback: ((Any) -> Unit)?) : AsyncTask<String, Void, Any>()
{
	override fun doInBackground(vararg params: String): Any?
	{
		var httpsConnection: HttpsURLConnection? = null
		
		try
		{
			val urlString = when (type)
			{
				"suggestions" -> "https://www.google.com/complete/search?client=chrome&hl="+Locale.getDefault()+"&q="+URLEncoder.encode(params[0], "UTF-8")
				"hosts" -> "https://maker.example/peregrine/firewall/"+params[0]+".pblock"
				"page acceleration" -> "https://acceleratedmobilepageurl.googleapis.com/v1/ampUrls:batchGet?fields=ampUrls&key="
				else -> params[0]
			}
			// A non-HTTPS connection returns null, so the callback is never invoked.
			httpsConnection = URL(urlString).openConnection() as? HttpsURLConnection ?: return null
			httpsConnection.requestMethod = if (type == "page acceleration") "POST" else "GET"
			
			if (type == "page acceleration")
			{
				httpsConnection.doInput = true
				httpsConnection.setRequestProperty("Content-Type", "text/plain")
				httpsConnection.doOutput = true
				httpsConnection.setRequestProperty("Accept", "text/plain")
				
				// The package header is sent only when a non-empty second parameter is given.
				if (params.size > 1 && params[1].isNotEmpty()) httpsConnection.setRequestProperty("X-Android-Package", params[1])
			}
			
			httpsConnection.connect()
			
			if (type == "page acceleration")
			{
				httpsConnection.outputStream.use { OutputStreamWriter(it, "UTF-8").use { BufferedWriter(it).use { writer ->
					writer.write("{\"lookupStrategy\":\"FETCH_LIVE_DOC\",\"urls\":[" + "\"" + params[0] + "\"]}")
					writer.flush()
				} } }
			}
			
			// The charset is UTF-8 for page acceleration, ISO-8859-1 for suggestions, and the
			// platform default otherwise.
			return httpsConnection.inputStream.use { newStream ->
				(if (type == "suggestions" || type == "page acceleration") InputStreamReader(newStream, if (type == "page acceleration") "UTF-8" else "ISO-8859-1") else InputStreamReader(newStream)).use { streamReader ->
					BufferedReader(streamReader).use { reader ->
						if (type == "source code" || type == "page acceleration")
						{
							var line = ""
							// Source code lines are escaped and each is followed by "&#13;", while
							// page acceleration lines are joined with no separator.
							reader.readLines().forEach { line += if (type == "source code") TextUtils.htmlEncode(it)+"&#13;" else it }
							
							if (type == "page acceleration")
							{
								val jsonObject = JSONObject(line)
								// Takes the first entry's ampUrl, then its cdnAmpUrl, and falls
								// back to the requested URL when either is missing or when ampUrls
								// is absent.
								return if (jsonObject.has("ampUrls")) jsonObject.getJSONArray("ampUrls").getJSONObject(0).run { if (has("ampUrl")) getString("ampUrl") else if (!has("cdnAmpUrl")) params[0] else getString("cdnAmpUrl") } else params[0]
							}
							
							return line
						}
						
						return if (type == "hosts")
						{
							val blocklist = ArrayList<Int>()
							reader.readLines().forEach { blocklist.add(it.lowercase(Locale.getDefault()).hashCode()) }
							// A trailing 0 follows the hashes, so the callback's last call
							// receives 0.
							blocklist.add(0)
							
							blocklist
						}
						else
						{
							// Only the first response line is read, and element 1 of that array
							// holds the suggestion strings.
							val originalSuggestions = JSONArray(reader.readLine()).getJSONArray(1)
							val cleanSuggestions = ArrayList<String>();(0 until originalSuggestions.length()).map { originalSuggestions.getString(it).replace("http://", "").replace("https://", "").removeSuffix("/") }.forEach { if (!cleanSuggestions.contains(it)) cleanSuggestions.add(it) }
							cleanSuggestions.add(0, "suggestions.removeAllViews();")
							
							cleanSuggestions
						}
					}
				}
			}
		}
		catch (e: IOException)
		{
			// Any failure yields null, which onPostExecute ignores.
			return null
		}
		catch (e: JSONException)
		{
			return null
		}
		catch (e: ArrayIndexOutOfBoundsException)
		{
			return null
		}
		finally
		{
			// This also runs after the returns inside the use blocks.
			httpsConnection?.disconnect()
		}
	}
	
	override fun onPostExecute(result: Any?)
	{
		when
		{
			result is String || result is Int -> callback?.invoke(result)
			// Lists are delivered one element per callback call, in order.
			result is ArrayList<*> -> result.forEach { callback?.invoke(it!!) }
		}
	}
}
