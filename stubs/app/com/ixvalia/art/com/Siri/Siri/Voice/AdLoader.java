package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK is part of this build, so it shows no ad and leaves the
 * ad container empty.
 */
public final class AdLoader 
{
	private AdLoader() 
	{}

	public static void loadContentAd(Activity activity, LinearLayout container) 
	{
		if (container != null) 
		{
			container.removeAllViews();
		}
	}

	public static void refresh() 
	{}
}
