// Stand-in for com.viewpagerindicator.DrawablePageIndicator (a page indicator in the ViewPagerIndicator package):
// draws one drawable per page of its ViewPager, the active one for the current page.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class DrawablePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private Drawable mActive;
    private Drawable mInactive;
    private final int mGap;

    public DrawablePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    public void setDrawables(int activeRes, int inactiveRes) {
        mActive = getContext().getDrawable(activeRes);
        mInactive = getContext().getDrawable(inactiveRes);
        requestLayout();
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int itemWidth = mActive == null ? 0 : Math.max(mActive.getIntrinsicWidth(), mInactive.getIntrinsicWidth());
        int itemHeight = mActive == null ? 0 : Math.max(mActive.getIntrinsicHeight(), mInactive.getIntrinsicHeight());
        int width = getPaddingLeft() + getPaddingRight() + count * itemWidth + Math.max(0, count - 1) * mGap;
        int height = getPaddingTop() + getPaddingBottom() + itemHeight;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0 || mActive == null) {
            return;
        }
        int itemWidth = Math.max(mActive.getIntrinsicWidth(), mInactive.getIntrinsicWidth());
        int itemHeight = Math.max(mActive.getIntrinsicHeight(), mInactive.getIntrinsicHeight());
        int total = count * itemWidth + (count - 1) * mGap;
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2;
        for (int i = 0; i < count; i++) {
            Drawable d = i == mViewPager.getCurrentItem() ? mActive : mInactive;
            int x = left + i * (itemWidth + mGap);
            d.setBounds(x, top, x + itemWidth, top + itemHeight);
            d.draw(canvas);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
