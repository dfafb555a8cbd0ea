/*
 * Linear layout manager that lays out 600 extra pixels beyond the visible area, or
 * extraLayoutSpace when set, so off-screen items are prepared early.
 */
package com.dalronia.mapp;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager {
	public int extraLayoutSpace = -1;
	private Context context;

	public PreCachingLayoutManager(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public int getExtraLayoutSpace(RecyclerView.State state) {
		// Zero and the default -1 both fall back to 600.
		if (extraLayoutSpace > 0) {
			return extraLayoutSpace;
		}
		return 600;
	}
}
