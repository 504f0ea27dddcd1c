package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that starts locked. It scrolls only after setScrollingEnabled(true).
 */
public class LockableScrollView extends ScrollView {

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean mScrollable = false;

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 기본 생성자
	 * 
	 * @param context
	 * @param attrs
	 */
	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 메인 생성자
	 * 
	 * @param context
	 */
	public LockableScrollView(Context context) {
		super(context);
	}
	
	public boolean isScrollable() {
        return mScrollable;
    }
	
    /**
     * Sets the {@link ScrollView} to be scrollable or not.
     * 
     * @param scrollable
     *            If true the ScrollView can be scrolled. If false scrolling is
     *            disabled.
     */
    public void setScrollingEnabled(boolean scrollable) {
        mScrollable = scrollable;
    }
    
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, the view never takes touches away from its children.
		if (!mScrollable) {
		    return false;
		} else {
		    return super.onInterceptTouchEvent(ev);
		}
        
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// Returning false for ACTION_DOWN while locked means the rest of that gesture is
            	// not delivered here, so a drag cannot scroll.
            	return mScrollable ? super.onTouchEvent(ev) : mScrollable; 
            default:
            	return super.onTouchEvent(ev);
        }
    }

}
