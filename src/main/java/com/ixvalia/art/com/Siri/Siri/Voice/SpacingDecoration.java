/*
 * Gives each grid cell the same inset on all four sides, one density-independent pixel rounded to
 * whole pixels, so neighbouring cells sit twice that apart.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a small gap around each cell of a grid.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration 
{
	private final int space;

	public SpacingDecoration(Context context) 
	{
		// Density 1.5 rounds to 2 px; 0.75 rounds to 1.
		space = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) 
	{
		outRect.set(space, space, space, space);
	}
}
