package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;

/**
 * Layout that keeps the menu left of x=0 and opens it by scrolling itself to minus the menu width,
 * sliding the menu in over the content.
 */
public class SlideMenu extends RelativeLayout {

	private FrameLayout _menu = null;
	private Scroller _scroller;
	private Drawable _menuShadow;
	
	private boolean _isShowMenu = false;
	private Context _context = null;
	
	public SlideMenu(Context context) {
		this(context, null);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		_context = context;
		_scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
	}
	
	/**
	 * 메뉴를 닫는다.
	 */
	public void closeMenu() {
		int scrollx = getScrollX();
		if (scrollx != 0) {
			_isShowMenu = false;
			// This scrolls back to 0 from the current position. For example, from -300 it moves by
			// +300.
			_scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
			invalidate();
		}
	}
	
	/**
	 * 메뉴를 여는다.
	 */
	public void openMenu() {
		if (_menu == null) {
			return;
		}
		int scrollx = getScrollX();
		// The open position is minus the measured width. Before the first measure that width is 0,
		// so opening then targets 0.
		if (scrollx != -_menu.getMeasuredWidth()) {
			_isShowMenu = true;
			// The delta is target minus current. For example, width 300 at scrollX -100 gives
			// -200.
			_scroller.startScroll(getScrollX(), 0, -_menu.getMeasuredWidth() - getScrollX(), 0);
			invalidate();
		}
	}
	
	@Override
	public void computeScroll() {
		// Each frame applies the scroller position and requests another draw until the animation
		// ends.
		if (_scroller.computeScrollOffset()) {
			scrollTo(_scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	public boolean isShowMenu() {
		return _isShowMenu;
	}
	
	/**
	 * 기존 컨텐츠에 그림자를 추가하고, 메뉴의 그림자를 추가로 표시해준다.
	 */
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean moreDraw = super.drawChild(canvas, child, drawingTime);

		if (_menuShadow != null) {

			// The shadow is drawn right of every child, with the drawable's intrinsic width and
			// the child's height.
			final int shadowWidth = _menuShadow.getIntrinsicWidth();

			int left;
			int right = child.getRight();

			left = right;
			right = right + shadowWidth;

			_menuShadow.setBounds(left, child.getTop(), right, child.getBottom());
			_menuShadow.draw(canvas);
			
		}
		return moreDraw;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (_menu != null) {
			// The menu is placed its own measured width left of the origin, so it stays off-screen
			// until scrolled.
			_menu.layout(-_menu.getMeasuredWidth(), 0, 0, b);
		}
	}
	
	/**
	 * 메뉴를 설정한다.
	 * @param layout 메뉴에 들어갈 레이아웃. R.layout id
	 */
	public void setMenu(@LayoutRes int layout) {
		setMenu(LayoutInflater.from(getContext()).inflate(layout, null));
	}
	
	/**
	 * 메뉴를 설정한다.
	 * @param menu 메뉴로 들어갈 뷰.
	 */
	public void setMenu(View menu) {
		// 메뉴가 설정되어 있다면, 설정하지 않는다.
		// 한번만 설정해야한다.
		if (_menu != null) {
			return;
		}
		
		// 메뉴를 만든다.
		_menu = new FrameLayout(_context);
		// The menu container is added after the existing children, so it draws above them, and
		// takes the full height so the menu fills it.
		addView(_menu, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		
		if (menu != null && menu.getParent() != null) {
			((ViewGroup) menu.getParent()).removeView(menu);
		}
		_isShowMenu = false;
		_menu.addView(menu);
	}
	
	/**
	 * 메뉴가 열린 상태에서 슬라이드 메뉴를 가리기위해 붙는 그림자 drawable 을 설정한다.
	 * @param res R.drawable id 를 표현하는 변수
	 */
	public void setMenuShadow(@DrawableRes int res) {
		setMenuShadow(getResources().getDrawable(res));
	}
	
	/**
	 * 메뉴가 열린 상태에서 슬라이드 메뉴를 가리기위해 붙는 그림자 drawable 을 설정한다.
	 * @param drawable
	 */
	public void setMenuShadow(Drawable drawable) {
		_menuShadow = drawable;
		invalidate();
	}
}
