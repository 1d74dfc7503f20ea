package com.ixvalia.art.com.Siri.Siri.Voice;

/**
 * What the device can do, judged from its build alone (callers have no Context yet).
 */
public final class DeviceCapabilities 
{
	private DeviceCapabilities() 
	{}

	/**
	 * Builds without a WallpaperManager cannot set a wallpaper.
	 */
	public static boolean isRestricted() 
	{
		return WallpaperSupport.isLegacy();
	}
}
