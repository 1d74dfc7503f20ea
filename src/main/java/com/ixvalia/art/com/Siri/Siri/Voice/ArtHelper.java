package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;

/**
 * The app's look: its window colour.
 */
public final class ArtHelper 
{
	private ArtHelper() 
	{}

	public static int getWindowColor(Context context) 
	{
		return ThemeUtils.resolveColor(context, android.R.attr.colorBackground);
	}
}
