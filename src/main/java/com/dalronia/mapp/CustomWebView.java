/*
 * A WebView that can take part in nested scrolling with a parent layout. All nested-scrolling
 * calls go to a NestedScrollingChildHelper created in the constructor. The start, stop and parent
 * queries pass the touch scroll type explicitly, while the dispatch methods use the helper's
 * overloads without a type. It also stores an optional scroll-change callback through a getter and
 * setter.
 */
package com.dalronia.mapp;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public final class CustomWebView extends WebView implements NestedScrollingChild {
    private OnScrollChangedCallback scrollChangedCallback;
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper childHelper;

    public CustomWebView(Context context) {
        // Chains through the two-argument constructor to the three-argument one with the platform
        // WebView style, so every constructor ends up creating the helper.
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The helper is created before setNestedScrollingEnabled is called, because the override
        // below delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public final OnScrollChangedCallback getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    public final void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        scrollChangedCallback = callback;
    }

    public interface OnScrollChangedCallback {
    }

    @Override
    public final void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public final boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public final boolean startNestedScroll(int axes) {
        // TYPE_TOUCH is passed here, and stopNestedScroll and hasNestedScrollingParent pass the
        // same type, so all three refer to the same touch-scroll parent.
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public final void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public final boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        // The untyped dispatch overloads of the helper act on the touch-scroll parent, which
        // matches the type used by the start and stop calls above.
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public final boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
