/*
 * Returns the cached location string stored by LocationFetcher, or an empty string when location
 * is disabled in Prefs or nothing is stored.
 */
package com.jd.integral;

import android.content.Context;

import com.jd.integral2.Prefs;
import com.jd.integral2.StringUtil;

public class LocationHelper
{
	static String location;

	public static String getLocation(Context context)
	{
		if (Prefs.isLocationDisabled(context))
		{
			location = "";
			return "";
		}
		location = Prefs.getString(context, "location", "locationdataNew");
		return StringUtil.isEmpty(location) ? "" : location;
	}
}
