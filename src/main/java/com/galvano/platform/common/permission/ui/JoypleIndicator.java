/*
 * Shows a row of page dots in a LinearLayout. crateIndicatorPanel adds one ImageView per page with
 * the default image, then marks the first dot as selected. selectIndicator later swaps images so
 * only the given position shows the selected image.
 */
package com.galvano.platform.common.permission.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class JoypleIndicator extends LinearLayout {

	private Context mContext;
	private ImageView[] imgIndicator;
	/**
	 * Pixel margin applied to all four sides of every dot.
	 */
	private int itemMargin = 10;

	private int mDefaultIndicator;
	private int mSelectIndicator;
	
	public JoypleIndicator(Context context) {
		super(context);
		mContext = context;
	}

	public JoypleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void crateIndicatorPanel(int imgSize, int defaultIndicator, int selectIndicator) {

		// A single page gets no dots, and imgIndicator and the stored drawable ids are left as
		// they were. A count of 0 creates an empty array, so the selectIndicator(0) call at the
		// end walks no dots.
		if (imgSize == 1)
			return;
		
		mDefaultIndicator = defaultIndicator;		
		mSelectIndicator = selectIndicator;
		
		imgIndicator = new ImageView[imgSize];
		for (int i = 0; i < imgSize; i++) {
			imgIndicator[i] = new ImageView(mContext);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = itemMargin;
			params.bottomMargin = itemMargin;
			params.leftMargin = itemMargin;
			params.rightMargin = itemMargin;
			params.gravity = Gravity.CENTER;
			
			imgIndicator[i].setLayoutParams(params);
			imgIndicator[i].setImageResource(defaultIndicator);
			imgIndicator[i].setTag(imgIndicator[i].getId(), false);

			addView(imgIndicator[i]);
		}

		// The first page starts out highlighted.
		selectIndicator(0);
	}

	
	// 선택된 위치의 인디케이터만 선택 이미지로 변경
	public void selectIndicator(int position) {
		
		// A position outside 0..length-1 matches no dot, so every dot shows the default image.
		for (int i = 0; i < imgIndicator.length; i++) {
			if (i == position) {
				imgIndicator[i].setImageResource(mSelectIndicator);
			} else {
				imgIndicator[i].setImageResource(mDefaultIndicator);
			}
		}		
	}
}
