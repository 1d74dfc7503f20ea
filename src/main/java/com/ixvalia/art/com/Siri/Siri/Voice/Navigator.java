package com.ixvalia.art.com.Siri.Siri.Voice;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens one of the app's screens.
 */
public final class Navigator 
{
	private Navigator() 
	{}

	public static void open(Activity from, Intent intent) 
	{
		from.startActivity(intent);
	}
}
