package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

/**
 * Ways to set a wallpaper other than the ATTACH_DATA chooser.
 */
public final class WallpaperSupport 
{
	private WallpaperSupport() 
	{}

	/**
	 * Builds before API 5 (Eclair) have no WallpaperManager to hand a stream to.
	 */
	public static boolean isLegacy() 
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}

	public static boolean canOpenSettings() 
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * Lets the user pick a wallpaper with the system's own picker.
	 */
	public static void openSettings(Activity activity) 
	{
		try 
		{
			activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
		} 
		catch (ActivityNotFoundException e) 
		{}
	}
}
