/*
 * Caches a coarse device location in preferences, looked up at most once a day from an IP location
 * service. refresh reads the stored value and its date, and starts a background thread only when
 * the date is not today or the value is empty. run fetches the JSON and, when status is "0",
 * stores a string of the form y,x#province,city together with today's date. The static context is
 * set by refresh and read by run, so run should only be started through refresh.
 */
package com.jd.integral;

import android.content.Context;

import com.jd.integral2.JsonUtil;
import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LocationFetcher implements Runnable
{
	static Context context;
	/**
	 * Holds the last value refresh read from preferences; run writes only to preferences, never to
	 * this field.
	 */
	static String locationData = null;


	public static void refresh(Context context)
	{
		LocationFetcher.context = context;
		String date = Prefs.getString(context, "location", "locationdateNew");
		String nowDate = Prefs.today();
		LocationFetcher.locationData = Prefs.getString(context, "location", "locationdataNew");
		System.out.println("L: " +  locationData);
		// Location is refreshed at most once a day
		if (nowDate.equals(date) && StringUtil.isNotEmpty(locationData))
		{
			return;
		}
		// Starts one thread per stale refresh; two calls made before the first thread stores a
		// result each start a fetch.
		new Thread(new LocationFetcher()).start();
	}

	public void run()
	{
		String latAndLng = "";
		String positionStr = this.requestLocation();
		if (StringUtil.isNotEmpty(positionStr))
		{
			String y = "";
			String x = "";
			String province = "";
			String city = "";
			// status, content, point and address_detail are nested JSON objects, read as strings
			// one level at a time.
			String code = JsonUtil.optJsonString(positionStr, "status");
			if ("0".equals(code))
			{
				String contentStr = JsonUtil.optJsonString(positionStr, "content");
				String point = JsonUtil.optJsonString(contentStr, "point");
				x = JsonUtil.optJsonString(point, "x");
				y = JsonUtil.optJsonString(point, "y");
				String addressDetail = JsonUtil.optJsonString(contentStr, "address_detail");
				province = JsonUtil.optJsonString(addressDetail, "province");
				city = JsonUtil.optJsonString(addressDetail, "city");
				// Missing parts get placeholder words; for example, with no city or province the
				// result is "31.2,121.4#province,city".
				city = StringUtil.isEmpty(city) ? "city" : city;
				province = StringUtil.isEmpty(province) ? "province" : province;
				y = StringUtil.isEmpty(y) ? "y" : y;
				x = StringUtil.isEmpty(x) ? "x" : x;
				latAndLng = y + "," + x + "#" + province + "," + city;
			}
			String nowDate = Prefs.today();
			// A non-zero status leaves latAndLng empty, so nothing is stored and the next refresh
			// tries again.
			if (StringUtil.isNotEmpty(latAndLng))
			{
				Prefs.putString(LocationFetcher.context, "location", "locationdataNew", latAndLng);
				Prefs.putString(LocationFetcher.context, "location", "locationdateNew", nowDate);
			}
		}
	}

	/**
	 * Returns the whole response body with its lines joined without separators, or null if the
	 * request fails.
	 */
	public String requestLocation()
	{
		InputStreamReader isr = null;
		HttpURLConnection urlConn = null;
		String locationInfo = null;
		try
		{
			URL url = new URL("http://api.map.baidu.com/location/ip?ak=YOUR_BAIDU_AK&coor=bd09ll");
			urlConn = (HttpURLConnection)url.openConnection();
			isr = new InputStreamReader(urlConn.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			StringBuffer out = new StringBuffer();
			String inputLine = null;
			while ((inputLine = br.readLine()) != null)
			{
				out.append(inputLine);
			}
			locationInfo = out.toString();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		finally
		{
			if (urlConn != null)
			{
				urlConn.disconnect();
			}
			if (isr != null)
			{
				try
				{
					isr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return locationInfo;
	}
}
