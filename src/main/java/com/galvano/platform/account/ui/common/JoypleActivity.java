/*
 * Base fragment-hosting activity that logs its lifecycle callbacks, caches the application context
 * and support fragment manager in onCreate, and offers helpers that add, switch and pop
 * BaseFragments in a container whose id subclasses set through setContentViewId. Fragments are
 * tagged and back-stacked under their FragmentType name, so popFragment can turn the top entry
 * back into a FragmentType and skip entries whose back type is PASS. On destroy it clears the
 * async UI flag on the Joyple singleton.
 */
package com.galvano.platform.account.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleActivity extends FragmentActivity implements BaseFragmentSupport {
	
	private static String TAG = JoypleUtil.GetClassTagName(JoypleActivity.class);
	
	protected Context _context = null;
	protected FragmentManager _fragmentManager = null;
	/**
	 * Container id for every fragment transaction; it stays 0 until a subclass calls
	 * setContentViewId, which must happen before addFragment or switchFragment.
	 */
	protected int _contentViewId = 0;
	
	protected void setContentViewId(int idRID) {
		_contentViewId = idRID;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before any content view is set, so subclasses should
		// set their layout only after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initialize();
		
		JoypleLogger.v(TAG + "%s", "onCreate, bundle:" + savedInstanceState);
	}
	private void initialize()
	{
		if (_context == null)
		{
			_context = getApplicationContext();
		}
		
		// The fragment helpers below use this cached manager, so they work only after onCreate has
		// run.
		_fragmentManager = getSupportFragmentManager();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		JoypleLogger.v(TAG + "%s", "onStart");	
	}
	
	protected void onRestart() {
		super.onRestart();
		JoypleLogger.v(TAG + "%s", "onRestart");	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		JoypleLogger.v(TAG + "%s", "onResume");	
	}
	
	/**
	 *  call after onResume(). fragment transactions are possible in this callback.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		JoypleLogger.v(TAG + "%s", "onResumeFragments");	
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		JoypleLogger.v(TAG + "%s", "onRestoreInstanceState:" + savedInstanceState);
		
	}
	
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
	{
		super.startActivityFromFragment(fragment, intent, requestCode);
		
		JoypleLogger.v(TAG + "%s", "startActivityFromFragment");	
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		
		JoypleLogger.v(TAG + "%s", "onAttachFragment");	
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		JoypleLogger.v(TAG + "onSaveInstanceState:%s", outState);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JoypleLogger.v(TAG + "%s", "onPause");	
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		JoypleLogger.v(TAG + "%s", "onStop");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		JoypleLogger.v(TAG + "%s", "onDestroy");
		
		// Resets the shared async UI flag when this activity is destroyed.
		Joyple.getInstance().setAsyncJoypleUI(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData)
	{
		super.onActivityResult(requestCode, resultCode, intentData);
		JoypleLogger.v(TAG + "onActivityResult, requestCode:%d resultCode:%d intentData:%s", requestCode, resultCode, (intentData == null ? "NULL" : intentData.toString()));
	}
	
	
	public void addFragment(BaseFragment baseFragment)
	{
		FragmentTransaction transaction = _fragmentManager.beginTransaction();
		// Tagged with the FragmentType name, the same string switchFragment uses for back-stack
		// entries.
		transaction.add(_contentViewId, baseFragment, baseFragment.getFragmentType().name());
        transaction.commit();
	}
	
	public void switchFragment(BaseFragment baseFragment)
	{
		FragmentTransaction transaction = _fragmentManager.beginTransaction();
		transaction.setCustomAnimations(JR.anim("layout_leftin"), JR.anim("layout_leftout"), JR.anim("layout_rightin"), JR.anim("layout_rightout"));
		transaction.replace(_contentViewId, baseFragment, baseFragment.getFragmentType().name());
		// Entry names must be FragmentType names, because popFragment converts them back with
		// FragmentType.valueOf.
		transaction.addToBackStack(baseFragment.getFragmentType().name());
		// Commits even after the state has been saved, so this switch may not survive a restore.
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Returns true when an ordinary pop is queued, and false when a PASS entry is skipped. With
	 * one entry or none, it queues a plain pop. Example: for the stack [A, B, C] with C marked
	 * PASS, the count is 3, so it pops back to B inclusive and leaves [A].
	 */
	public boolean popFragment()
	{
		if(_fragmentManager.getBackStackEntryCount() > 1)
		{
			FragmentManager.BackStackEntry backEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1);
			JoypleLogger.d(TAG + "Fragment back name : " + backEntry.getName());
			if(FragmentType.valueOf(backEntry.getName()).getBackType() == FragmentType.BackType.PASS)
			{
				// Takes the entry just below the PASS entry, so the inclusive pop removes both
				// entries in one step.
				backEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 2);
				_fragmentManager.popBackStack(backEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			else
			{
				_fragmentManager.popBackStack();
				return true;
			}
		}
		else
		{
			_fragmentManager.popBackStack();
			return true;
		}
		
		return false;
	}
	
	// soft keyboard
	/**
	 *  keyboard 보이기
	 * @param v
	 */
	public void showSoftkeyboard(View v)
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
		.showSoftInput(v, 0);
	}
	
	/**
	 *	keyboard 숨기기 
	 * @param v
	 */
	public void hideSoftKeyboard(View v)
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
}
