/*
 * Resolves the requested photo to an asset path under the gallery's folder and shows it from the
 * app-wide ImageCache: at once on a cache hit, or through a ThumbnailLoader once the background
 * decode ends.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The gallery's detail screen: the photo at the index_position extra, full size. Up returns to
 * the gallery.
 */
public class Gallery99591_Content extends AndromoActivity 
{
	/**
	 * One checker serves every instance of this screen; isParentReachable passes it the current
	 * activity.
	 */
	private static final AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		return new String[] { Gallery99591.class.getName() };
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return true;
	}

	@Override
	protected boolean isParentReachable() 
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.photo_content);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery99591_activity_title);

		String[] photoFiles = getResources().getStringArray(R.array.Gallery99591_photo_files);
		// Without the extra, the first photo (index 0) is shown; a negative or too-large index
		// leaves the ImageView as the layout has it.
		int index = getIntent().getIntExtra("index_position", 0);
		if (index >= 0 && index < photoFiles.length) 
		{
			String photoFile = "Gallery99591/gallery_645972_633959_99591/" + photoFiles[index];
			ImageView photo = (ImageView) findViewById(R.id.photo);
			// The tag records which file this view waits for while the load is pending; on a hit
			// nothing is pending, so the drawable is set now and the tag cleared.
			photo.setTag(photoFile);
			BitmapDrawable drawable = ImageCache.get(this).load(photoFile, new ThumbnailLoader(photo, photoFile));
			if (drawable != null) 
			{
				photo.setImageDrawable(drawable);
				photo.setTag(null);
			}
		}
	}
}
