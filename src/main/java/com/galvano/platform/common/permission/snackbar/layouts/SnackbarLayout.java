/*
 * A LinearLayout whose measured width and height can be capped. onMeasure lowers the size in each
 * incoming MeasureSpec to the cap and keeps the spec's mode. The setters store a new cap and
 * request a fresh layout pass so the cap takes effect.
 */
package com.galvano.platform.common.permission.snackbar.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SnackbarLayout extends LinearLayout {

	/**
	 * Integer.MAX_VALUE leaves the dimension uncapped, because no spec size can exceed it.
	 */
	private int mMaxWidth = Integer.MAX_VALUE;
	private int mMaxHeight = Integer.MAX_VALUE;

	public SnackbarLayout(final Context context) {
		super(context);
	}

	public SnackbarLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SnackbarLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 가로 사이즈가 최대 사이즈를 넘는 경우?
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		// For example, a 500px spec with a 300px cap is rebuilt as 300px in the same mode, so
		// EXACTLY or AT_MOST still applies. A spec already at or under the cap is passed on
		// unchanged.
		if (mMaxWidth < measuredWidth) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, widthMode);
		}

		// 세로 사이즈가 최대 사이즈를 넘는 경우?
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (mMaxHeight < measuredHeight) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, heightMode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMaxHeight(final int height) {
		mMaxHeight = height;
		// Without requestLayout the new cap would wait for some unrelated layout pass.
		requestLayout();
	}

	public void setMaxWidth(final int width) {
		mMaxWidth = width;
		requestLayout();
	}
}
