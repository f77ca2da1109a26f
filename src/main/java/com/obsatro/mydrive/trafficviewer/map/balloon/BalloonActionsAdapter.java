/*
 * Holds the popup's actions in two groups, MAIN and EXTRA. Each added action is inflated and
 * measured at once, and the measured rows are kept both in insertion-ordered maps per group and in
 * a set ordered by width. The popup reads the widest width for its minimum size and asks for the
 * rows of the groups currently switched on, EXTRA first and then MAIN. Both groups start hidden
 * until showActions is called.
 */
package com.obsatro.mydrive.trafficviewer.map.balloon;

import android.content.Context;
import android.view.View;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

public class BalloonActionsAdapter {

	private final Context mContext;
    /**
     * Declared as HashMap but created as LinkedHashMap, so iteration follows insertion order.
     */
    private final HashMap<BalloonAction, MeasuredBalloonAction> mMainBalloonActions = new LinkedHashMap<BalloonAction, MeasuredBalloonAction>();
    private final HashMap<BalloonAction, MeasuredBalloonAction> mRegularBalloonActions = new LinkedHashMap<BalloonAction, MeasuredBalloonAction>();
    /**
     * Ordered by ascending width, so the last element is the widest. The comparator never returns
     * 0, which keeps rows of equal width as separate entries.
     */
    private final TreeSet<MeasuredBalloonAction> mActionViews =
			new TreeSet<MeasuredBalloonAction>(new Comparator<MeasuredBalloonAction>() {

		@Override
		public int compare(MeasuredBalloonAction first, MeasuredBalloonAction second) {
			if (first.mMeasuredWidth < second.mMeasuredWidth) {
				return -1;
			} else {
				return 1;
			}
		}
	});

    private boolean mShowMainActions;
	
	private boolean mShowRegularActions;

    private class MeasuredBalloonAction {
        private final BalloonAction mAction;
        private final View mView;
        private final int mMeasuredWidth;
        MeasuredBalloonAction(BalloonAction action, View view) {
            this.mAction = action;
            this.mView = view;
            // Measuring with unspecified specs gives the row's natural width with no parent
            // constraint.
            this.mView.measure(WIDTH_MEASURE_SPEC, HEIGHT_MEASURE_SPEC);
            this.mMeasuredWidth = mView.getMeasuredWidth();
        }
    }

	public BalloonActionsAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Size 0 with UNSPECIFIED mode places no limit on the measured size.
	 */
	private static final int WIDTH_MEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	private static final int HEIGHT_MEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	public void showActions(BalloonAction.ActionType actionType) {
		Preconditions.checkNotNull(actionType);
		
		// Any non-EXTRA type switches the MAIN group.
		if (actionType.equals(BalloonAction.ActionType.EXTRA)) {
			mShowRegularActions = true;
		} else {
			mShowMainActions = true;
		}
	}
	
	public void hideActions(BalloonAction.ActionType actionType) {
		Preconditions.checkNotNull(actionType);
		
		if (actionType.equals(BalloonAction.ActionType.EXTRA)) {
			mShowRegularActions = false;
		} else {
			mShowMainActions = false;
		}
	}

	public void remove(BalloonAction action, BalloonAction.ActionType actionType) {
		Preconditions.checkNotNull(action);
		Preconditions.checkNotNull(actionType);
		if (actionType.equals(BalloonAction.ActionType.EXTRA)) {
			mRegularBalloonActions.remove(action);
		} else {
			mMainBalloonActions.remove(action);
		}
		removeMeasuredBalloonAction(action);
	}

    /**
     * Finds entries by iterating and matching the action rather than through the set's own lookup,
     * because the comparator never reports equality. Every width entry for the action is removed.
     */
    private void removeMeasuredBalloonAction(BalloonAction action) {
        Iterator<MeasuredBalloonAction> it = mActionViews.iterator();
        while (it.hasNext()) {
            final MeasuredBalloonAction current = it.next();
            if (current.mAction.equals(action)) {
                it.remove();
            }
        }
    }

    /**
     * The show flags are kept, so a cleared adapter still shows whichever groups were on before.
     */
    public void clear() {
        mMainBalloonActions.clear();
        mRegularBalloonActions.clear();
        mActionViews.clear();
    }

	public void add(BalloonAction action, BalloonAction.ActionType actionType) {
		Preconditions.checkNotNull(action);
		Preconditions.checkNotNull(actionType);

        // A new view is inflated and measured even when the action is already in its group. The
        // width set then gains another entry, while the map keeps the first view it stored.
        final View actionView = action.getView(mContext);
        final MeasuredBalloonAction measuredAction = new MeasuredBalloonAction(action, actionView);
        mActionViews.add(measuredAction);

        if (actionType.equals(BalloonAction.ActionType.EXTRA)) {
            if (!mRegularBalloonActions.containsKey(action)) {
                mRegularBalloonActions.put(action, measuredAction);
            }
        } else {
            if (!mMainBalloonActions.containsKey(action)) {
                mMainBalloonActions.put(action, measuredAction);
            }
        }
	}
	
	public int getLongestActionViewWidth() {
		// Returns 0 when no actions are held.
		return (mActionViews.isEmpty()) ? 0 : mActionViews.last().mMeasuredWidth;
	}

	public List<View> getBalloonActionViews() {
        // Capacity counts only the groups that are switched on.
        final int size = ((mShowRegularActions) ? mRegularBalloonActions.size() : 0) + ((mShowMainActions) ? mMainBalloonActions.size() : 0);

		final List<View> actions = new ArrayList<View>(size);

		if (mShowRegularActions) {
            for (MeasuredBalloonAction balloonAction: mRegularBalloonActions.values()) {
                actions.add(balloonAction.mView);
            }
		}
		
		if (mShowMainActions) {
            for (MeasuredBalloonAction balloonAction: mMainBalloonActions.values()) {
                actions.add(balloonAction.mView);
            }
		}
		
		return actions;
	}

}
