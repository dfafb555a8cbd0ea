/*
 * Animation state for each group lives in the adapter, keyed by group position. While a group
 * animates, getChildrenCount reduces it to the children before firstChildPosition plus one extra
 * row. That row is an AnimatingChildren view that draws the remaining children itself and changes
 * its height on every animator frame. When the animator ends it resets the state and refreshes the
 * adapter, so the list goes back to real rows.
 */
package com.dalronia.mapp.data;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups open and close with an animation. The caller marks a group
 * with startExpandAnimation (then expands it) or startCollapseAnimation (then refreshes the
 * adapter). While a group animates, its children from firstChildPosition on are drawn by one view
 * whose height grows from 0 or shrinks to 0; a collapse then closes the group.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    /**
     * Duration in milliseconds of every expand and collapse.
     */
    private static final int ANIMATION_DURATION = 250;

    /**
     * Null until an AnimatedExpandableListAdapter is set; setting another kind of adapter does not
     * change it.
     */
    public AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // The base list always receives the adapter; only the typed reference depends on the
        // adapter's type.
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter)
            this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    /**
     * firstChildPosition -1 means the group does not animate.
     */
    public static class GroupInfo {
        /**
         * Index of the child from which the group's children are drawn by the animating view.
         */
        public int firstChildPosition = -1;
        /**
         * True for an expand (height 0 to full), false for a collapse (full height to 0).
         */
        boolean expanding;
        /**
         * Holds the view of the running animation, so a later request for the same row reuses it
         * instead of starting another animator.
         */
        AnimatingChildren view;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * Entries are created on first access and are never removed.
         */
        private final SparseArray<GroupInfo> groupStates = new SparseArray<GroupInfo>();

        public abstract View getChildContentView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

        public abstract int getChildContentCount(int groupPosition);

        /**
         * Creates the state on first use, so callers never get null.
         */
        public GroupInfo getGroupState(int groupPosition) {
            GroupInfo info = groupStates.get(groupPosition);
            if (info == null) {
                info = new GroupInfo();
                groupStates.put(groupPosition, info);
            }
            return info;
        }

        public static void startExpandAnimation(AnimatedExpandableListAdapter adapter, int groupPosition, int firstChildPosition) {
            GroupInfo info = adapter.getGroupState(groupPosition);
            // Only marks the group; the animation starts when the list next asks for the child at
            // firstChildPosition.
            info.firstChildPosition = firstChildPosition;
            info.expanding = true;
        }

        public static void startCollapseAnimation(AnimatedExpandableListAdapter adapter, int groupPosition, int firstChildPosition) {
            GroupInfo info = adapter.getGroupState(groupPosition);
            info.firstChildPosition = firstChildPosition;
            // As with the expand, this only marks the group, and the group stays expanded until
            // the animation ends.
            info.expanding = false;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            GroupInfo info = getGroupState(groupPosition);
            // During an animation the group reports the children before firstChildPosition plus
            // one row for the animating view. For example, firstChildPosition 2 gives 3 rows:
            // children 0 and 1, and the animating view at 2.
            return info.firstChildPosition == -1 ? getChildContentCount(groupPosition) : info.firstChildPosition + 1;
        }

        @Override
        public int getChildTypeCount() {
            // Two view types keep the list's recycler from passing an AnimatingChildren to
            // getChildContentView as convertView, and the other way round.
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Type 1 marks exactly the animating row. With no animation running,
            // firstChildPosition is -1 and matches no row.
            return getGroupState(groupPosition).firstChildPosition == childPosition ? 1 : 0;
        }

        @Override
        public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final GroupInfo info = getGroupState(groupPosition);
            // Ordinary rows go straight to the subclass.
            if (info.firstChildPosition != childPosition)
                return getChildContentView(groupPosition, childPosition, convertView, parent);

            // getChildView runs on every layout pass. Returning the existing view keeps each
            // frame's requestLayout from starting another animation.
            if (info.view != null)
                return info.view;
            // The parent must be the ExpandableListView, because the end listener needs it to
            // collapse the group.
            final ExpandableListView list = (ExpandableListView) parent;
            final AnimatingChildren view = new AnimatingChildren(parent.getContext());
            info.view = view;
            // The children are never attached to a parent that would measure them, so they are
            // measured here at the list's exact width and their natural height.
            int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int height = 0;
            // Only the children that fit into the list are drawn.
            for (int i = childPosition; i < getChildContentCount(groupPosition) && height < parent.getHeight(); i++) {
                // convertView is null because these views stay inside the animating view and are
                // never recycled.
                View child = getChildContentView(groupPosition, i, null, parent);
                child.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                child.measure(width, unspecified);
                // Layout gives each child its size. The drawing in AnimatingChildren moves down by
                // getHeight, which would stay 0 without this call.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                // The height is checked before each child. With a 1000-pixel list and 300-pixel
                // children, the loop stops after the fourth child at 1200 pixels.
                height += child.getMeasuredHeight();
                view.children.add(child);
            }
            // An expand starts at height 0 and a collapse at the full height, so the first frame
            // already matches the animator's start value.
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, info.expanding ? 0 : height));

            // The animator runs between 0 and the summed height of the measured children.
            ValueAnimator animator = info.expanding ? ValueAnimator.ofInt(0, height) : ValueAnimator.ofInt(height, 0);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame sets the row's height and asks for a new layout; the clip in
                    // onDraw hides whatever lies below.
                    view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    view.requestLayout();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The direction is read before the state is reset.
                    boolean collapse = !info.expanding;
                    // Resetting first makes getChildrenCount report the group's real children
                    // again.
                    info.firstChildPosition = -1;
                    info.view = null;
                    // A collapse closes the group only now, after its rows have shrunk to nothing.
                    if (collapse)
                        list.collapseGroup(groupPosition);
                    // Refreshing the adapter replaces the animating row with real child rows after
                    // an expand, or drops it after a collapse.
                    notifyDataSetChanged();
                }
            });
            animator.start();
            return view;
        }
    }

    /**
     * Draws the animated children one below the other, cut off at its own height.
     */
    private static final class AnimatingChildren extends View {
        final List<View> children = new ArrayList<View>();

        AnimatingChildren(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // save and restore keep the clip and the translations from affecting later drawing on
            // the same canvas.
            canvas.save();
            // The clip is the view's animated height, so children beyond it are cut off.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            for (View child : children) {
                child.draw(canvas);
                // Each child is drawn below the previous one by moving the origin down by that
                // child's height.
                canvas.translate(0, child.getHeight());
            }
            canvas.restore();
        }
    }
}
