/*
 * POSTs a byte body to a URL, optionally through the proxy host from NetworkUtil.resolveProxy, and
 * returns the response body decrypted with Prefs.responseKey. Any status other than 200 gives
 * null. Exceptions, checked ones included, reach the caller through rethrow, and the client's
 * connection manager is shut down on every path.
 */
package com.jd.integral;

import android.content.Context;

import com.jd.crypto.Crypto;
import com.jd.integral2.NetworkUtil;
import com.jd.integral2.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpUtil
{
	static long startTime = System.currentTimeMillis();
	static int retries = 1;
	/**
	 * Socket timeout in milliseconds: 3,000,000 ms is 50 minutes.
	 */
	static int timeout = 3000000;

	public static String post(Context context, String url, byte[] data)
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			// A null body is sent as an empty entity.
			if (data == null)
			{
				data = new byte[0];
			}
			httpClient.getParams().setIntParameter("http.socket.timeout", timeout);
			String[] onLineHost = NetworkUtil.resolveProxy(context, url);
			// With a proxy pair, element 0 is the address posted to and element 1 goes in the
			// X-Online-Host header.
			HttpPost postRequest = (onLineHost != null) ? new HttpPost(onLineHost[0]) : new HttpPost(url);
			ByteArrayEntity requestEntity = new ByteArrayEntity(data);
			if (onLineHost != null)
			{
				postRequest.addHeader("X-Online-Host", onLineHost[1]);
			}
			postRequest.addHeader("Content-Type", "text/html");
			postRequest.setEntity(requestEntity);
			HttpResponse httpResponse = httpClient.execute(postRequest);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				return null;
			}
			HttpEntity entity = httpResponse.getEntity();
			InputStream inputStream = entity.getContent();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = inputStream.read(buffer)) != -1)
			{
				baos.write(buffer, 0, length);
			}
			byte[] byteArrays = baos.toByteArray();
			baos.close();
			inputStream.close();
			return Crypto.decryptBytes(byteArrays, Prefs.responseKey);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}

	// Passes checked exceptions on to the caller unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
