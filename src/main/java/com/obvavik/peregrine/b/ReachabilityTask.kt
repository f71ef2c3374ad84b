/*
 * Tests in the background whether a host accepts a TLS socket on port 443. It returns false on any
 * exception, including a timeout.
 */
package com.obvavik.peregrine.b

import android.os.AsyncTask
import java.net.InetSocketAddress
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class ReachabilityTask : AsyncTask<String, Void, Boolean>()
{
	companion object
	{
		// The connect timeout is this minus 10, which gives 240 ms.
		val timeoutMs = 250
	}
	
	// Port 443, as the host is reached over HTTPS.
	override fun doInBackground(vararg params: String) = try { (SSLSocketFactory.getDefault().createSocket() as SSLSocket).use { it.connect(InetSocketAddress(params[0], 443), timeoutMs-10) }; true } catch (e: Exception) { false }
}
