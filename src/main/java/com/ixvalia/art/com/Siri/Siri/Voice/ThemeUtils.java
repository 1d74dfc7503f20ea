package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and styles from a screen's theme.
 */
public final class ThemeUtils 
{
	private ThemeUtils() 
	{}

	/**
	 * The colour an attribute of the context's theme holds, or 0 if it holds none.
	 */
	public static int resolveColor(Context context, int attr) 
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}
}
