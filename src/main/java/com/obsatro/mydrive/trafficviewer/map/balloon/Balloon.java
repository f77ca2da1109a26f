/*
 * Builds and drives the info popup shown for a selected map point. A layout is inflated once, and
 * its views hold an address block of up to four lines, an action toggle, a separator and an
 * optional loading switcher. Actions are kept in a BalloonActionsAdapter, and their rows are
 * placed into the popup only when invalidate is called, so add, remove, showActions and
 * hideActions need a following invalidate to become visible. The address text, once set, prevents
 * later coordinates from overwriting the title.
 */
package com.obsatro.mydrive.trafficviewer.map.balloon;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.Html;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obsatro.commons.animation.RotateAnimation;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.trafficviewer.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Balloon {

	/**
	 * Child indices of the switcher: the spinner page first, the content page second.
	 */
	private static final int VIEW_SWITCHER_CHILD_LOADING = 0;

	private static final int VIEW_SWITCHER_CHILD_CONTENT = 1;

    protected final LinearLayout mView;

    private final ImageView mProgressIndicatorImageView;
    
    private final ImageView mContextMenuToggle;
    
    private final View mSeparatorLine;
    
    private final TextView mAddressTitle;
	
	private final TextView mAddressLine1;
	
	private final TextView mAddressLine2;
	
	private final LinearLayout mAddressContainer;
	
	private final TextView mAddressLine3;
	
	private final ViewSwitcher mViewSwitcher;
	
	private final BalloonActionsAdapter mActionsAdapter;
	
	private final Context mContext;
	
	/**
	 * Rows inserted by the last invalidate call. They occupy the first children of the root
	 * layout, which is how invalidate later removes them.
	 */
	private List<View> mActionViews;
	
	/**
	 * Set by setDisplayAddress. Once it is true, setCoordinates no longer touches the title.
	 */
	private boolean isAddressSet = false;

	private View.OnClickListener mOnActionClickListener;

    protected Balloon(Context context, @LayoutRes final int balloonLayoutId) {
        mView = (LinearLayout) LayoutInflater.from(context).inflate(balloonLayoutId, null);
        mViewSwitcher = (ViewSwitcher) mView.findViewById(R.id.vs_balloon_content);

        // Layouts without the switcher leave it null, which makes startLoading and stopLoading do
        // nothing. Otherwise the popup starts on its content page.
        if (mViewSwitcher != null) {
            mViewSwitcher.setDisplayedChild(VIEW_SWITCHER_CHILD_CONTENT);
        }

        mProgressIndicatorImageView = (ImageView) mView.findViewById(R.id.progress_indicator);
        mContextMenuToggle = (ImageView) mView.findViewById(R.id.iv_popup_action_toggle);
        mSeparatorLine = mView.findViewById(R.id.v_traffic_popup_separator_line);
		mAddressContainer = (LinearLayout) mView.findViewById(R.id.ll_address_container);
		mAddressTitle = (TextView) mView.findViewById(R.id.tv_map_selected_point_address_title);
		mAddressLine1 = (TextView) mView.findViewById(R.id.tv_map_selected_point_address_line1);
		mAddressLine2 = (TextView) mView.findViewById(R.id.tv_map_selected_point_address_line2);
		mAddressLine3 = (TextView) mView.findViewById(R.id.tv_map_selected_point_address_line3);

        mActionsAdapter = new BalloonActionsAdapter(context);
        mContext = context;
    }

    public Balloon(Context context) {
        this(context, R.layout.map_selected_point_balloon);
    }
	
	public View getView() {
		return mView;
	}
	
	/**
	 * The separator appears only when the last invalidate actually placed action rows.
	 */
	public void showActionsSeparator() {
		if (mActionViews == null || mActionViews.isEmpty()) return;
		mSeparatorLine.setVisibility(View.VISIBLE);
	}
	
	public void hideActionsSeparator() {
		mSeparatorLine.setVisibility(View.GONE);
	}
	
	/**
	 * Only changes which group the adapter will return; rows change after invalidate. The toggle's
	 * selected state mirrors whether actions are shown.
	 */
	public void showActions(BalloonAction.ActionType actionType) {
		mActionsAdapter.showActions(actionType);
		mContextMenuToggle.setSelected(true);
	}
	
	public void hideActions(BalloonAction.ActionType actionType) {
		mActionsAdapter.hideActions(actionType);
		mContextMenuToggle.setSelected(false);
	}

    public void startLoading() {
        if (mViewSwitcher != null) {
            this.startSpinnerAnimation();
            mViewSwitcher.setDisplayedChild(VIEW_SWITCHER_CHILD_LOADING);
        }
    }

    public void stopLoading() {
        if (mViewSwitcher != null) {
            mViewSwitcher.setDisplayedChild(VIEW_SWITCHER_CHILD_CONTENT);
            stopSpinnerAnimation();
        }
    }
	
	public void showContextMenuToggle() {
		mContextMenuToggle.setVisibility(View.VISIBLE);
	}
	
	public void hideContextMenuToggle() {
		mContextMenuToggle.setVisibility(View.GONE);
	}
	
	public void addAction(BalloonAction balloonAction, BalloonAction.ActionType actionType) {
		mActionsAdapter.add(balloonAction, actionType);
	}
	
	public void removeAction(BalloonAction action, BalloonAction.ActionType actionType) {
		mActionsAdapter.remove(action, actionType);
	}

    public void removeAllActions() {
        mActionsAdapter.clear();
    }

	/**
	 * Previous rows must be removed before the adapter's list is fetched, because removal relies
	 * on their count sitting at indices 0 to n minus 1. The new rows are then inserted at those
	 * same leading positions, above the address block, and animated with a 100 ms transition.
	 */
	public void invalidate() {
		if (mActionViews != null && !mActionViews.isEmpty()) {
			mView.removeViews(0, mActionViews.size());
		}
		
		// The address block is at least as wide as the widest action row, so the popup does not
		// narrow when rows change.
		final int minimumAddressContainerWidth = mActionsAdapter.getLongestActionViewWidth();
		mAddressContainer.setMinimumWidth(minimumAddressContainerWidth);
		
		mActionViews = mActionsAdapter.getBalloonActionViews();

		final AutoTransition autoTransition = new AutoTransition();
		autoTransition.setDuration(100);
		TransitionManager.beginDelayedTransition(mView, autoTransition);

		for(int i = 0; i < mActionViews.size(); ++i) {
			final View v = mActionViews.get(i);
			// Each row gets the listener current at this call, so setOnActionClickListener must be
			// called before invalidate to take effect.
			v.setOnClickListener(mOnActionClickListener);
			mView.addView(v, i);
		}

		showActionsSeparator();
	}
	
	public void setDisplayAddress(String formattedAddress) {
		
		mAddressTitle.setVisibility(View.GONE);
		mAddressLine1.setVisibility(View.GONE);
		mAddressLine2.setVisibility(View.GONE);
		mAddressLine3.setVisibility(View.GONE);
		
		
		List<String> addressParts = new ArrayList<String>(Arrays.asList(formattedAddress.split("<br>")));
		
		// List.remove(Object) drops only the first matching element each time.
		addressParts.remove("");
		addressParts.remove(null);
		
		Iterator<String> addressPartsIterator = addressParts.iterator();
		if (addressPartsIterator.hasNext()) {
			fillAddressTextLine(mAddressTitle, addressPartsIterator.next());
		}
		
		if (addressPartsIterator.hasNext()) {
			fillAddressTextLine(mAddressLine1, addressPartsIterator.next());
		}
		
		if (addressPartsIterator.hasNext()) {
			fillAddressTextLine(mAddressLine2, addressPartsIterator.next());
		}

		if (addressPartsIterator.hasNext()) {
			fillAddressTextLine(mAddressLine3, addressPartsIterator.next());
		}
		
		isAddressSet = true;
		
	}
	
	private void fillAddressTextLine(TextView textView, String htmlText) {
		// Each part is rendered as HTML, so inline markup in a part is kept.
		textView.setText(Html.fromHtml(htmlText));
		textView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Writes the coordinates into the title only while no address has been set. The format keeps
	 * five decimals, so 52.1234567 becomes 52.12346, followed by the localized north or east
	 * suffix.
	 */
	public void setCoordinates(Coordinates coordinates) {
		if (!isAddressSet) {
			final double latitude = coordinates.getLat();
			final double longitude = coordinates.getLon();

			final DecimalFormat numberFormat = new DecimalFormat("#.00000");
			
			final String coordinatesText = numberFormat.format(latitude) 
					+ mContext.getString(R.string.tt_trafficviever_popup_degree_north)
					+ ", " 
					+ numberFormat.format(longitude) 
					+ mContext.getString(R.string.tt_trafficviever_popup_degree_east);
			
			mAddressTitle.setText(coordinatesText);
		}
	}
	
	public void setOnContextMenuToggleClickListener(View.OnClickListener onClickListener) {
		mContextMenuToggle.setOnClickListener(onClickListener);
	}

	public void setOnActionClickListener(View.OnClickListener onClickListener) {
		mOnActionClickListener = onClickListener;
	}

	/**
	 * Clears any running rotation first so that repeated calls do not stack animations.
	 */
	private void startSpinnerAnimation() {
        stopSpinnerAnimation();
        mProgressIndicatorImageView.startAnimation(RotateAnimation.generate());
    }

	private void stopSpinnerAnimation() {
        mProgressIndicatorImageView.clearAnimation();
    }
	
}
