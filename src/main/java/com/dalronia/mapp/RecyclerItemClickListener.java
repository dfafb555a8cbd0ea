/*
 * Sits on a RecyclerView as an item touch listener. Each touch goes to a GestureDetector, and only
 * when the detector recognises a completed single tap over a child does the listener look up that
 * child's adapter position and report it.
 */
package com.dalronia.mapp;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on an item of a RecyclerView into onItemClick(position). Other touches (scrolling,
 * swiping) go on to the list.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private final ItemClickListener listener;
	private final GestureDetector gestureDetector;

	public RecyclerItemClickListener(Context context, ItemClickListener listener) {
		this.listener = listener;
		// The detector's onTouchEvent reports true only for the up event of a single tap; downs,
		// scrolls and flings return false.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		View child = view.findChildViewUnder(e.getX(), e.getY());
		// The child is looked up first, so a tap on empty space below the last item is ignored.
		if (child != null && gestureDetector.onTouchEvent(e)) {
			int position = view.getChildAdapterPosition(child);
			// NO_POSITION occurs for a child whose adapter position is not known, such as one
			// being removed. The tap is then consumed but not reported.
			if (position != RecyclerView.NO_POSITION)
				listener.onItemClick(position);
			// Returning true claims the event, so the RecyclerView does not also handle the tap.
			return true;
		}
		// Every other touch, including the start of a scroll, is left to the RecyclerView.
		return false;
	}

	/**
	 * Left empty because interception happens only on a tap's final up event, after which the
	 * gesture is over.
	 */
	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
