/*
 * EditText that tells a listener about the back key before the input method handles the key, then
 * lets normal handling continue.
 */
package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class BackPressEditText extends EditText {
	
	/**
	 * 
	 *	backpress 이벤트를 위한 listener interface
	 *
	 */
	public interface OnBackPressListener {
		public void onBackPress(View v);
	}
	
	private OnBackPressListener _listener = null;

	public BackPressEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackPressEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public BackPressEditText(Context context) {
		super(context);

	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Reacts only to key release, so one press notifies once.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (_listener != null) {
				_listener.onBackPress(BackPressEditText.this);
			}
		}
		// Still passes the event on, so the keyboard closes as usual.
		return super.onKeyPreIme(keyCode, event);
	}
	
	/**
	 * back press 이벤트가 발생할때 자신을 리턴할 listener 를 설정한다.
	 * @param listener
	 */
	public void setOnBackPressListener(OnBackPressListener listener) {
		// Passing null stops notifications.
		_listener = listener;
	}

}
