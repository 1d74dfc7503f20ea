package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme, or from a theme overlay such as the one that
 * ?attr/toolbar_theme names.
 */
public final class ThemeUtils 
{
	private ThemeUtils() 
	{}

	/**
	 * The colour an attribute of the context's theme holds (a colour state list gives its default
	 * colour), or 0 if it holds none.
	 */
	public static int resolveColor(Context context, int attr) 
	{
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallback) 
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try 
		{
			return values.getColor(0, fallback);
		} 
		finally 
		{
			values.recycle();
		}
	}

	/**
	 * The resource an attribute of the context's theme refers to, such as a style, or 0.
	 */
	public static int resolveResourceId(Context context, int attr) 
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int styleRes) 
	{
		return new ContextThemeWrapper(context, styleRes);
	}

	/**
	 * The colour of icons and text on the themed surface.
	 */
	public static int getIconColor(Context themed) 
	{
		return resolveColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/**
	 * The dimmer colour of icons that are off, or the active colour if the theme has none.
	 */
	public static int getInactiveIconColor(Context themed, int activeColor) 
	{
		return resolveColor(themed, android.R.attr.textColorSecondary, activeColor);
	}
}
