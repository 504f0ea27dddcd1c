package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Base of the screens JoypleMainActivity shows. A subclass constructor sets fragmentType and
 * layoutId; onCreateView inflates layoutId into rootView, and the subclass binds its views from
 * there. The host activity must implement FragmentAware and BaseFragmentSupport.
 */
public abstract class BaseFragment extends Fragment {

    private static String TAG = JoypleUtil.GetClassTagName(BaseFragment.class);

    protected FragmentType fragmentType;
    protected int layoutId;
    protected View rootView;
    protected FragmentAware fragmentAware;
    protected Activity activity;

    public FragmentType getFragmentType() {
        return fragmentType;
    }

    public void setFragmentType(FragmentType fragmentType) {
        this.fragmentType = fragmentType;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        fragmentAware = (FragmentAware) context;
    }

    /**
     * Leaves rootView null when layoutId cannot be inflated; subclasses then finish.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(layoutId, container, false);
        } catch (Exception e) {
            JoypleLogger.e(TAG + "layout inflate failed : %s", e.getMessage());
            rootView = null;
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        fragmentAware.fragmentOnStart(this);
    }

    protected void finish() {
        fragmentAware.fragmentFinish(this);
    }

    protected void back() {
        fragmentAware.fragmentPushBack();
    }

    protected void setMainVisibility(int visibility) {
        fragmentAware.setMainVisibility(visibility);
    }

    protected void showSoftkeyboard(View v) {
        ((BaseFragmentSupport) activity).showSoftkeyboard(v);
    }

    protected void hideSoftKeyboard(View v) {
        ((BaseFragmentSupport) activity).hideSoftKeyboard(v);
    }

    /**
     * Closes the login activity when the login failed for a reason the user cannot retry from
     * this screen: the maintenance state could not be read (-518), or the profile could not be
     * loaded after the server accepted the login (-519). The code and message go back as 15012
     * with error_code/error_msg, which loginByUI hands to the game. Other failures (a cancel, a
     * declined policy, a wrong email or password) leave the screen as it is so the user can try
     * again.
     */
    protected void finishLoginActivityByLoginError(JoypleResult<?> result) {
        int errorCode = result.getErrorCode();
        JoypleLogger.d(TAG + "finishLoginActivityByLoginError, errorCode:%d", errorCode);
        if (errorCode == -518 || errorCode == -519) {
            Intent intent = new Intent();
            intent.putExtra("error_code", errorCode);
            intent.putExtra("error_msg", result.getErrorMessage());
            activity.setResult(15012, intent);
            finish();
        }
    }
}
