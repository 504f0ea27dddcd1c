/*
 * Shows the account login screen: it finds the layout's views, hides every social login row and
 * then shows back only the providers that Joyple reports, and starts a login when a button is
 * tapped. Social and guest taps go through flagStartSync and loginWithType. Email sign-in is
 * handed off to JoypleEmailLoginView, which calls back into requestJoypleLoginAPI. Both paths end
 * in mAuthorizationCallback, which either sets an activity result and finishes or re-enables the
 * screen. The mbIsClickJoypleRegister flag is shared between the register flow and the status
 * callback. onCreateView must find the views before init runs, and the status callback it
 * registers is removed in onDestroyView.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.account.ui.view.JoypleEmailLoginView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.List;

public class JoypleLoginFragment extends BaseFragment {
    private static String TAG = JoypleUtil.GetClassTagName(JoypleLoginFragment.class);

    /**
     * Only the fragment type and layout id are set here; views cannot be looked up until
     * onCreateView, after rootView exists.
     */
    public JoypleLoginFragment() {
        fragmentType = FragmentType.JOYPLE_LOGIN;
        layoutId = JR.layout("fragment_joyple_login");
    }

    /**
     * Each Layout field is a row container whose visibility init toggles, and each Btn field is
     * the clickable child inside it; email has no row field, so init never hides it.
     */
    private RelativeLayout mLayoutGoogle;
    private RelativeLayout mLayoutFacebook;
    private RelativeLayout mLayoutApple;
    private RelativeLayout mLayoutVtc;
    private RelativeLayout mLayoutGuest;
    private RelativeLayout mBtnGoogle;
    private RelativeLayout mBtnFacebook;
    private RelativeLayout mBtnEmail;
    private RelativeLayout mBtnApple;
    private RelativeLayout mBtnVtc;
    private RelativeLayout mBtnGuest;
    private LockableScrollView mMainScroll;

    /**
     * Built once in init and reused on later calls, so a second init does not create another email
     * view or listener.
     */
    private JoypleEmailLoginView mJoypleEmailLoginView = null;

    /**
     * Set to true just before the policy UI is opened from the register flow, so the
     * JOYPLE_POLICY_SHOW status that follows clears the flag instead of hiding the main content.
     */
    private boolean mbIsClickJoypleRegister = false;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Because GOOGLE is the default, a button id that matches none of the branches below
            // still logs in with Google.
            AuthType authType = AuthType.GOOGLE;
            int id = v.getId();
            // The email tap skips flagStartSync and the button lock; the real email login starts
            // later, from the view's result callback.
            if (id == mBtnEmail.getId()) {
                mJoypleEmailLoginView.onClickEmail();
            } else {
                // A false return drops the tap and leaves the buttons enabled with no progress
                // shown; the matching flagEndSync is called in mAuthorizationCallback.
                if (!fragmentAware.flagStartSync())
                    return;
                // Buttons stay locked until the callback: only the general error branch unlocks
                // them, because every other outcome finishes the fragment.
                setBtnEnable(false);
                JoypleLoadingManager.GetInstance().setRunJoypleUI(true);
                JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
                if (id == mBtnGoogle.getId()){
                    authType = AuthType.GOOGLE;
                }else if (id == mBtnFacebook.getId()) {
                    authType = AuthType.FACEBOOK;
                }else if (id == mBtnApple.getId()) {
                    authType = AuthType.APPLE;
                }else if (id == mBtnVtc.getId()) {
                    authType = AuthType.VTC;
                }else if (id == mBtnGuest.getId()) {
                    authType = AuthType.GUEST;
                }
                Joyple.getInstance().loginWithType(getActivity(), authType, mAuthorizationCallback);
            }
        }
    };

    private IJoypleResultCallback<Void> mAuthorizationCallback = new IJoypleResultCallback<Void>() {
        @Override
        public void onResult(final JoypleResult<Void> result) {
            // Progress and the sync flag are cleared before the result is checked, so loading
            // state is reset on every outcome, including those that finish.
            JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
            JoypleLoadingManager.GetInstance().setRunJoypleUI(false);
            fragmentAware.flagEndSync();
            if (result.isSuccess()) {
                try {
                    // If the fragment is already detached, getActivity() returns null, and the
                    // exception that follows is caught and only printed.
                    getActivity().setResult(15010);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                JoypleLogger.d(TAG + "authorizationCallback, callback() , errorCode:%d, errorMsg : %s", result.getErrorCode(), result.getErrorMessage());
                // Two error codes finish with their own activity results: -517 gives 15018 with no
                // data, and -104 gives 15012 with error_code and error_msg extras.
                if (result.getErrorCode() == -517) {
                    getActivity().setResult(15018);
                    finish();
                } else if (result.getErrorCode() == -104) {
                    Intent intent = new Intent();
                    intent.putExtra("error_code", result.getErrorCode());
                    intent.putExtra("error_msg", result.getErrorMessage());
                    getActivity().setResult(15012, intent);
                    finish();
                } else {
                    // All other errors are posted with runOnUiThread because they touch views: the
                    // buttons are unlocked, the result goes to finishLoginActivityByLoginError,
                    // and the main content is shown again in case a policy status hid it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setBtnEnable(true);
                            finishLoginActivityByLoginError(result);
                            setMainVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    private JoypleStatusManager.IStatusCallback mJoypleStatusCallback = new JoypleStatusManager.IStatusCallback() {
        @Override
        public void notityStatus(JoypleStatusManager.Status status) {
            // Only JOYPLE_POLICY_SHOW is handled. Opened from register, it consumes the flag and
            // leaves the content visible; from anywhere else, the content is hidden until a later
            // callback sets it back to VISIBLE.
            if (status == JoypleStatusManager.Status.JOYPLE_POLICY_SHOW) {
                if (mbIsClickJoypleRegister) {
                    mbIsClickJoypleRegister = false;
                } else {
                    setMainVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Needs every field filled by onCreateView first, which is why onCreateView calls it last,
     * after the lookups and the status registration.
     */
    private void init() {
        mMainScroll.setScrollingEnabled(true);

        mBtnGoogle.setOnClickListener(mOnClickListener);
        mBtnFacebook.setOnClickListener(mOnClickListener);
        mBtnEmail.setOnClickListener(mOnClickListener);
        mBtnApple.setOnClickListener(mOnClickListener);
        mBtnVtc.setOnClickListener(mOnClickListener);
        mBtnGuest.setOnClickListener(mOnClickListener);

        if (mJoypleEmailLoginView == null) {
            mJoypleEmailLoginView = new JoypleEmailLoginView(getActivity(), new JoypleEmailLoginView.JoypleEmailLisener() {
                @Override
                public void onClick(JoypleEmailLoginView.JoypleEmailClickEvent event) {
                    // The register event first clears EULA consent. It then either goes straight
                    // to the register fragment when isIgnoreEURA is true, or shows policy
                    // selection first; any other event opens password recovery.
                    if (event == JoypleEmailLoginView.JoypleEmailClickEvent.REGISTER_N_ENROLL) {
                       Joyple.getInstance().setAllowedEULA(false);

                        if(Joyple.getInstance().isIgnoreEURA()) {
                            BaseFragment fragment = new JoypleRegisterNEnrollFragment();
                            fragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
                            fragmentAware.fragmentSwitch(fragment);
                        }else{
                            // 진짜 정책보기
                            mbIsClickJoypleRegister = true;
                            JoypleLoadingManager.GetInstance().showProgress(getActivity());
                            // The progress is hidden first. On failure, error dialog -521 is shown
                            // and the screen stays as it is; on success, the content is made
                            // visible and the register fragment replaces this one.
                            JoyplePolicyManager.GetInstance().showSelectPolicyUI(getActivity(), new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                                @Override
                                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                    JoypleLoadingManager.GetInstance().hideProgress(getActivity());

                                    if (!result.isSuccess()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AsyncErrorDialog(getActivity()).show(-521);
                                            }
                                        });
                                        return;
                                    }
                                    setMainVisibility(View.VISIBLE);
                                    BaseFragment fragment = new JoypleRegisterNEnrollFragment();
                                    fragment.setFragmentType(FragmentType.JOYPLE_REGISTER);
                                    fragmentAware.fragmentSwitch(fragment);
                                }
                            });
                        }
                    } else {
                        fragmentAware.fragmentSwitch(new JoypleFindPasswordFragment());
                    }
                }

                @Override
                public void result(String id, String password) {
                    requestJoypleLoginAPI(id, password);
                }
            });
        }
        // Runs on every init, even when the view object is reused, so it always binds to the
        // current rootView.
        mJoypleEmailLoginView.init(rootView);

        // Guest is not part of the provider loop below, so this game-info check is the only thing
        // that decides whether its row is shown.
        if (!JoypleGameInfoManager.GetInstance().isActiveGuestTypeInLoginUI()) {
            mLayoutGuest.setVisibility(View.GONE);
        }

        //지원하는 소셜 로그인만 표시한다.
        mLayoutGoogle.setVisibility(View.GONE);
        mLayoutFacebook.setVisibility(View.GONE);
        mLayoutApple.setVisibility(View.GONE);
        mLayoutVtc.setVisibility(View.GONE);

        // Null entries are skipped and duplicate types only set VISIBLE again; VTC also needs
        // getVTCEnabled, and types other than the four listed here reveal nothing.
        for (IIdpAuthInfo info : Joyple.getInstance().getIAuthProviders()) {
            if (info != null) {
                AuthType authType = info.getAuthType();
                if (authType == AuthType.GOOGLE) {
                    mLayoutGoogle.setVisibility(View.VISIBLE);
                } else if (authType == AuthType.FACEBOOK) {
                    mLayoutFacebook.setVisibility(View.VISIBLE);
                } else if (authType == AuthType.APPLE) {
                    mLayoutApple.setVisibility(View.VISIBLE);
                } else if (authType == AuthType.VTC && JoypleGameInfoManager.GetInstance().getVTCEnabled()) {
                    mLayoutVtc.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows progress without flagStartSync or the button lock. On failure, the error code is first
     * passed to the email view on the UI thread. Every result, success or failure, is then
     * forwarded to mAuthorizationCallback, so email login shares its finish and error handling.
     */
    private void requestJoypleLoginAPI(String id, String password) {
        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
        Joyple.getInstance().loginWithEmail(getActivity(), id, password, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(final JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mJoypleEmailLoginView.setResultInfo(result.getErrorCode());
                        }
                    });
                }
                mAuthorizationCallback.onResult(result);
            }
        });
    }

    /**
     * Toggles all six buttons, including ones whose rows init has hidden.
     */
    private void setBtnEnable(boolean enable) {
        mBtnGoogle.setClickable(enable);
        mBtnFacebook.setClickable(enable);
        mBtnEmail.setClickable(enable);
        mBtnApple.setClickable(enable);
        mBtnVtc.setClickable(enable);
        mBtnGuest.setClickable(enable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is checked after the super call; if it is null, the fragment finishes and
        // returns null, so none of the lookups or listeners are set up.
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null){
            finish();
            return null;
        }

        mMainScroll = rootView.findViewById(JR.id("joyple_login_scroll"));

        mLayoutGoogle = rootView.findViewById(JR.id("joyple_login_google_layout"));
        mLayoutFacebook = rootView.findViewById(JR.id("joyple_login_facebook_layout"));
        mLayoutApple = rootView.findViewById(JR.id("joyple_login_apple_layout"));
        mLayoutVtc = rootView.findViewById(JR.id("joyple_login_vtc_layout"));
        mLayoutGuest = rootView.findViewById(JR.id("joyple_login_guest_layout"));
        mBtnGoogle = rootView.findViewById(JR.id("joyple_login_google_btn"));
        mBtnFacebook = rootView.findViewById(JR.id("joyple_login_facebook_btn"));
        mBtnEmail = rootView.findViewById(JR.id("joyple_login_email_btn"));
        mBtnApple = rootView.findViewById(JR.id("joyple_login_apple_btn"));
        mBtnVtc = rootView.findViewById(JR.id("joyple_login_vtc_btn"));
        mBtnGuest = rootView.findViewById(JR.id("joyple_login_guest_btn"));

        // The Google, Facebook, email, Apple and guest labels get localized text by key; no VTC
        // label is set here.
        TextView googleText = rootView.findViewById(JR.id("joyple_sign_in_google"));
        googleText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_google"));
        TextView facebookText = rootView.findViewById(JR.id("joyple_sign_in_facebook"));
        facebookText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_facebook"));
        TextView emailText = rootView.findViewById(JR.id("joyple_sign_in_email"));
        emailText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_email"));
        TextView appleText = rootView.findViewById(JR.id("joyple_sign_in_apple"));
        appleText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_apple"));
        TextView guestText = rootView.findViewById(JR.id("joyple_sign_in_guest"));
        guestText.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_sign_in_guest"));



        // Registered before init, and paired with the removal in onDestroyView so the manager does
        // not keep this fragment's callback after its view is gone.
        JoypleStatusManager.GetInstance().addStatusCallback(mJoypleStatusCallback);
        init();
        return rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        JoypleStatusManager.GetInstance().removeStatusCallback(mJoypleStatusCallback);
    }
}
