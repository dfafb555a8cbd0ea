/*
 * WebView that turns a two-finger pinch into stepwise text zoom rather than page scaling, and
 * reports each new zoom level to an optional listener. Every touch is first passed to the standard
 * WebView handling. The gesture state then tracks the start spacing of the two fingers and how far
 * they spread at the last step, and each extra stepDistance of spread changes the zoom by 10.
 */
package com.dalronia.mapp;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ZoomableWebView extends WebView {

	/**
	 * 0 means no gesture, 1 means one finger is down, and 2 means pinching.
	 */
	private int touchMode = 0;
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startDistance = 1.0f;
	private float distanceDelta = 0.0f;
	/**
	 * The spread (distanceDelta) at which the last zoom step happened, reset to 0 when a finger
	 * lifts.
	 */
	private float lastZoomDistance = 0.0f;
	public boolean zoomEnabled = false;
	public boolean scrollEnabled = false;
	/**
	 * Set once the offline error page is shown; Back then closes the activity instead of going back.
	 */
	public boolean showingErrorPage = false;
	private OnScaleChangeListener scaleListener;

	public void setOnScaleChangeListener(OnScaleChangeListener listener) {
		this.scaleListener = listener;
	}

	/**
	 * Pixels of extra finger spread, or extra narrowing, needed for each 10-point zoom step.
	 */
	private int stepDistance = 100;

	public void setStepDistance(int distance) {
		stepDistance = distance;
	}

	public ZoomableWebView(Context context) {
		this(context, null);
	}

	public ZoomableWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public ZoomableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.zoomEnabled) {
			// The standard WebView handling always runs first, so scrolling and taps still work
			// while the pinch tracking below is added on top.
			boolean ret = super.onTouchEvent(event);
			if (!isClickable()) {
				return ret;
			}
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					this.touchMode = 0;
					this.lastZoomDistance = 0;
					break;
				case MotionEvent.ACTION_DOWN:
					startPoint.set(event.getX(), event.getY());
					this.touchMode = 1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (this.touchMode == 2) {
						float newDist = (float) spacing(event);
						// Readings of 10 px or less are ignored, since fingers that close together
						// give an unstable distance.
						if (newDist <= 10f) {
							return ret;
						}
						this.distanceDelta = newDist - startDistance;
						// Text zoom changes by 10 per step, kept within 50 to 200. With stepDistance
						// 100: start spacing 200, spreading to 310 gives delta 110 > 100, zoom 100
						// to 110; the next step needs delta above 210.
						if (this.distanceDelta > 0 && this.distanceDelta - this.lastZoomDistance > stepDistance) {
							int newZoom = this.getSettings().getTextZoom() + 10;
							if (newZoom <= 200) {
								this.getSettings().setTextZoom(newZoom);
								this.lastZoomDistance = this.distanceDelta;
								if (scaleListener != null)
									scaleListener.onScaleChanged(newZoom);
							} else
								break;
						}
						// Zooming out is the mirror case: from a start spacing of 200, squeezing
						// to 90 gives a delta of -110, and 0 - (-110) = 110 > 100, so zoom drops
						// from 100 to 90. The zoom never goes below 50.
						if (this.distanceDelta < 0 && this.lastZoomDistance - this.distanceDelta > stepDistance) {
							int newZoom = this.getSettings().getTextZoom() - 10;
							if (newZoom >= 50) {
								this.getSettings().setTextZoom(newZoom);
								this.lastZoomDistance = this.distanceDelta;
								if (scaleListener != null)
									scaleListener.onScaleChanged(newZoom);
							} else
								break;
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					startDistance = (float) spacing(event);
					// Pinch mode starts only when the second finger lands more than 10 px from the
					// first.
					if (startDistance > 10f) {
						midPoint.set((event.getX(0) + event.getX(1)) / 2,
								(event.getY(0) + event.getY(1)) / 2);
						this.touchMode = 2;
					}
					break;
			}
			return ret;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * solve distance from two points
	 *
	 * @param event the touch event with at least two pointers
	 * @return distance
	 */
	private static double spacing(MotionEvent event) {
		// Straight-line distance between the first two pointers. Points 3 apart in x and 4 apart
		// in y give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return Math.sqrt(x * x + y * y);
	}

	public interface OnScaleChangeListener {
		void onScaleChanged(int newzoom);
	}

}
