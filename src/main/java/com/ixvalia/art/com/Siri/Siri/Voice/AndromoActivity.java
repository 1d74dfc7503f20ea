package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's layout through the no-argument setContentView()
 * hook, puts the toolbar up as the action bar and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity 
{
	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The toolbar's colour is known once the screen has built its views, so the swatch is handed
	 * on here rather than during onCreate.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null)
		{
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		}
	}

	protected void setToolbarTitle(int resId) 
	{
		setTitle(resId);
	}

	/**
	 * Called with the toolbar's background colour and the colour for its icons and text; -1 means
	 * the colour is not known.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) 
	{
	}

	/**
	 * Screens end their own onCreateOptionsMenu here once they have inflated their menu; the base
	 * adds no items of its own, so the flag is not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) 
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (!isDetailActivity())
			{
				Class<?> parent = ParentChecker.findParent(this);
				if (parent != null)
				{
					Intent intent = new Intent(this, parent);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen can go Up: some class in its parent list loads and is not the screen
	 * itself, and the navigation style puts Up in the toolbar ("material").
	 */
	public static class ParentChecker 
	{
		public boolean isReachable(AndromoActivity activity, String navigationStyle) 
		{
			return "material".equals(navigationStyle)
					&& (activity.isDetailActivity() || findParent(activity) != null);
		}

		static Class<?> findParent(AndromoActivity activity) 
		{
			for (String name : activity.getParentClassNamesArray())
			{
				try 
				{
					Class<?> cls = Class.forName(name);
					if (cls != activity.getClass()) 
					{
						return cls;
					}
				} 
				catch (ClassNotFoundException e) 
				{}
			}
			return null;
		}
	}
}
