package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;

/**
 * The app's look and name: its window colour and the title that stands for it when there is no
 * track to name.
 */
public final class ArtHelper 
{
	private ArtHelper() 
	{}

	public static int getWindowColor(Context context) 
	{
		return ThemeUtils.resolveColor(context, android.R.attr.colorBackground);
	}

	public static int getDefaultTitleId(Context context) 
	{
		return R.string.app_name;
	}

	public static String getAppName(Context context, int titleId) 
	{
		return context.getString(titleId);
	}
}
