package com.ixvalia.art.com.Siri.Siri.Voice;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Paints a loaded image into its view, unless the view has since been bound to another photo
 * (its tag no longer names this one).
 */
public final class ThumbnailLoader 
{
	private final ImageView target;
	private final String assetPath;

	public ThumbnailLoader(ImageView target, String assetPath) 
	{
		this.target = target;
		this.assetPath = assetPath;
	}

	void onLoaded(BitmapDrawable drawable) 
	{
		if (assetPath.equals(target.getTag())) 
		{
			target.setImageDrawable(drawable);
			target.setTag(null);
		}
	}
}
