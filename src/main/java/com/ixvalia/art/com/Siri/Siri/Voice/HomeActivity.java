/*
 * Builds the home list from two parallel arrays: TITLES for the row text and SCREENS for the
 * activities. A tap starts the activity at the tapped row's position through Navigator. The row
 * position indexes both arrays, so they must keep the same length and order; entry 0 pairs the
 * gallery title with Gallery99591, and so on through all eleven screens.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen, named by R.array.activity_000_classes: it lists the app's screens by
 * title and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity 
{
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Row i opens SCREENS[i]. A new screen needs its title added to TITLES at the same index, or
	 * rows open the wrong screen or index past the end.
	 */
	static final Class<?>[] SCREENS = { Gallery99591.class, Audio172517.class, Audio172519.class, Audio172520.class, Audio172521.class, Audio172522.class, Audio172523.class, Audio172524.class, Audio172525.class, Audio180784.class, Audio180785.class };

	private static final int[] TITLES = { R.string.Gallery99591_activity_title,
			R.string.Audio172517_activity_title,
			R.string.Audio172519_activity_title,
			R.string.Audio172520_activity_title,
			R.string.Audio172521_activity_title,
			R.string.Audio172522_activity_title,
			R.string.Audio172523_activity_title,
			R.string.Audio172524_activity_title,
			R.string.Audio172525_activity_title,
			R.string.Audio180784_activity_title,
			R.string.Audio180785_activity_title };

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() 
	{
		// Unlike the detail screens, the parent names come from a resource array rather than a
		// fixed class.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.home_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// Titles are resolved from string resources on each create, so the rows follow the current
		// locale.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++)
		{
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The adapter lists the titles in TITLES order, so position is also the index into
				// SCREENS; the second row, for example, opens Audio172517.
				Navigator.open(HomeActivity.this, new Intent(HomeActivity.this, SCREENS[position]));
			}
		});
	}
}
