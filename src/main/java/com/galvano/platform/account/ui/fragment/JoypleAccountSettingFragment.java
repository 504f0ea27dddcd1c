/*
 * Shows the account settings screen: the local user's key with a copy action, the sign-in
 * providers already linked, and the providers that can still be linked. onCreateView binds the
 * views and localized labels, then calls init. init fills the provider rows through
 * setAccountsInfo in settings mode or through setAccountsInfoWithGuest in any other mode, and
 * attaches one shared touch listener and one shared click listener. A link tap runs
 * requestThirdPartyConnect, which hands the result to checkAccountSwitch; only a success
 * re-requests the profile and then redraws the rows or finishes the activity. Every view field is
 * set in onCreateView, so init and the later calls depend on it having run.
 */
package com.galvano.platform.account.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.custom.LockableScrollView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.MessageUtils;

import org.json.JSONObject;

public class JoypleAccountSettingFragment extends BaseFragment {
    /**
     * mTxtUserKey shows the key itself; mTxtUserKeyCopy is the underlined copy label whose color
     * the touch listener changes while mBtnUserkeyCopy is pressed.
     */
    private TextView mTxtUserKey, mTxtUserKeyCopy;
    /**
     * Each one shows the account id, or a localized no-info text, in its provider's linked row;
     * only setAuthInfo writes them.
     */
    private TextView mTxtConnectGoogleAccount, mTxtConnectFacebookAccount, mTxtConnectAppleAccount, mTxtConnectVTCAccount, mTxtConnectEmailAccount;

    private RelativeLayout mBtnUserkeyCopy;

    /**
     * mLayoutConnect wraps the already-linked section and mLayoutAdd wraps the link-now section;
     * setAccountsInfo hides either one when no provider falls into it.
     */
    private RelativeLayout mLayoutConnect, mLayoutAdd;
    /**
     * Each provider has a pair of rows, a linked one and a link-now one; setAuthInfo shows at most
     * one of each pair, and hides both when the provider is disabled.
     */
    private RelativeLayout mLayoutConnectGoogle, mLayoutConnectFacebook, mLayoutConnectApple, mLayoutConnectVTC, mLayoutConnectEmail;
    private RelativeLayout mLayoutAddGoogle, mLayoutAddFacebook, mLayoutAddApple, mLayoutAddVTC, mLayoutAddEmail;
    /**
     * Tap targets for starting a link; init registers each one with onClickListener, and the click
     * handler tells them apart by view id.
     */
    private RelativeLayout mBtnAddGoogle, mBtnAddFacebook, mBtnAddVTC, mBtnAddApple, mBtnAddEmail;
    private TextView mTxtChangePassword;
    /**
     * Holds the linked email id; it is set only when setAuthInfo finds the email service
     * connected, and is otherwise still null when handed to the change-password screen.
     */
    private String mEmailAccount;

    /**
     * Set true after the first connected Facebook row is drawn. From then on setAuthInfo reports
     * Facebook as CONNECTED without touching its views, until init resets the flag.
     */
    private boolean mIsSettingFacebook = false;

    /**
     * Return value of setAuthInfo. setAccountsInfo uses only CONNECTED and ADD to decide section
     * visibility; NOT_SUPPORTED means the provider's rows were hidden and it counts toward neither
     * section.
     */
    enum ConnectServceState {
        NOT_SUPPORTED, CONNECTED, ADD
    }

    /**
     * Starts in settings mode. init and the link callbacks branch on fragmentType, so any other
     * value sends them down the guest paths.
     */
    public JoypleAccountSettingFragment() {
        fragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;

        layoutId = JR.layout("fragment_joyple_account_settings");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is read right after this call; when it is null the fragment finishes and
        // returns no view, so none of the bindings below run.
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            finish();

            return null;
        }

        LockableScrollView sv = rootView.findViewById(JR.id("joyple_account_setting_scroll"));
        sv.setScrollingEnabled(true);


        // Label
        TextView labelTxt = rootView.findViewById(JR.id("joyple_account_setting_number_label"));
        // Each label's text is looked up by key from the localized string table rather than taken
        // from the layout.
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_userkey_label_title"));

        labelTxt = rootView.findViewById(JR.id("joyple_account_setting_add_label"));
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_link_now"));

        labelTxt = rootView.findViewById(JR.id("joyple_account_setting_connect_label"));
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_already_linked"));

        // The text must be set before init, because init reads it back to wrap it in an underline
        // span.
        mTxtChangePassword = (TextView) rootView.findViewById(JR.id("joyple_account_connect_email_change_pwd"));
        mTxtChangePassword.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_change_password"));

        mTxtUserKey = rootView.findViewById(JR.id("joyple_account_setting_userkey"));
        mBtnUserkeyCopy = rootView.findViewById(JR.id("joyple_account_setting_userkey_copy_btn"));

        mLayoutConnect = rootView.findViewById(JR.id("joyple_account_setting_connect_layout"));
        mLayoutAdd = rootView.findViewById(JR.id("joyple_account_setting_add_layout"));

        mLayoutConnectGoogle = rootView.findViewById(JR.id("joyple_account_connect_google_layout"));
        mLayoutConnectFacebook = rootView.findViewById(JR.id("joyple_account_connect_facebook_layout"));
        mLayoutConnectApple = rootView.findViewById(JR.id("joyple_account_connect_apple_layout"));
        mLayoutConnectVTC = rootView.findViewById(JR.id("joyple_account_connect_vtc_layout"));
        mLayoutConnectEmail = rootView.findViewById(JR.id("joyple_account_connect_email_layout"));

        mLayoutAddGoogle = rootView.findViewById(JR.id("joyple_account_add_google_layout"));
        mLayoutAddFacebook = rootView.findViewById(JR.id("joyple_account_add_facebook_layout"));
        mLayoutAddApple = rootView.findViewById(JR.id("joyple_account_add_apple_layout"));
        mLayoutAddVTC = rootView.findViewById(JR.id("joyple_account_add_vtc_layout"));
        mLayoutAddEmail = rootView.findViewById(JR.id("joyple_account_add_email_layout"));

        mBtnAddGoogle = rootView.findViewById(JR.id("joyple_account_add_google_btn"));
        mBtnAddFacebook = rootView.findViewById(JR.id("joyple_account_add_facebook_btn"));
        mBtnAddApple = rootView.findViewById(JR.id("joyple_account_add_apple_btn"));
        mBtnAddVTC = rootView.findViewById(JR.id("joyple_account_add_vtc_btn"));
        mBtnAddEmail = rootView.findViewById(JR.id("joyple_account_add_email_btn"));

        // Set here for the same reason: init underlines whatever text this view already holds.
        mTxtUserKeyCopy = rootView.findViewById(JR.id("joyple_account_setting_userkey_text"));
        mTxtUserKeyCopy.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));

        mTxtConnectGoogleAccount = rootView.findViewById(JR.id("joyple_account_connect_google_account"));
        mTxtConnectFacebookAccount = rootView.findViewById(JR.id("joyple_account_connect_facebook_account"));
        mTxtConnectAppleAccount = rootView.findViewById(JR.id("joyple_account_connect_apple_account"));
        mTxtConnectVTCAccount = rootView.findViewById(JR.id("joyple_account_connect_vtc_account"));
        mTxtConnectEmailAccount = rootView.findViewById(JR.id("joyple_account_connect_email_account"));

        labelTxt = rootView.findViewById(JR.id("joyple_link_google"));
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_google"));

        labelTxt = rootView.findViewById(JR.id("joyple_link_facebook"));
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_facebook"));

        labelTxt = rootView.findViewById(JR.id("joyple_link_email"));
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_email"));

        labelTxt = rootView.findViewById(JR.id("joyple_link_apple"));
        labelTxt.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_link_apple"));

        // Runs only after every findViewById above, because init and the row helpers dereference
        // these fields directly.
        init();

        return rootView;
    }

    /**
     * Returns true only when the link succeeded, and only then does the caller refresh the
     * profile; every failure branch returns false after its own UI. For example, code -122 in
     * settings mode, with the duplicate-link UI on and duplicates disabled, shows the info dialog
     * and returns false. Code -501 returns false with no UI. Codes outside -501, -121 and -122 get
     * the server-status dialog.
     */
    private boolean checkAccountSwitch(JoypleResult<Void> result) {
        if (result.isSuccess()) {
            return true;
        } else if (result.getErrorCode() == -501) {
            // 아무일 없음
            return false;
        } else if (result.getErrorCode() == -121 || result.getErrorCode() == -122) {
            // The outer branch already matched -121 or -122; this splits settings mode from the
            // guest modes, which only get an error dialog.
            if (fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
                if (JoypleGameInfoManager.GetInstance().isUIAccountLinkByDuplicate()) {
                    if (JoypleGameInfoManager.GetInstance().isEnableDuplicate()) {
                        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);
                        // The verification is asynchronous and checkAccountSwitch returns false
                        // before it completes, so its outcome is shown only through the dialogs
                        // below and never triggers a profile refresh.
                        Joyple.getInstance().requestVerityAccount(getActivity(), new IJoypleResultCallback<JSONObject>() {
                            @Override
                            public void onResult(JoypleResult<JSONObject> result) {
                                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

                                if (result.isSuccess()) {
                                    // optInt yields 0 when the key is absent, so a missing
                                    // dup_type falls to the already-linked dialog rather than the
                                    // link dialog.
                                    int dupType = result.getContent().optInt("dup_type");
                                    if (dupType == 2) {
                                        // UI 계정계 링크 시 중복 계정 관련 알럿창
                                        showLinkDialog(result.getContent());

                                    } else {
                                        // 이미 연동된 서비스이다
                                        new AsyncErrorDialog(activity, LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title"))
                                                .show();
                                    }
                                } else {
                                    new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_server_status")).show();
                                }

                            }
                        });
                    } else {
                        // Duplicates are not allowed here, so a single-button dialog only informs
                        // the user, and the click does nothing more.
                        new JoypleDialog.Builder(getActivity())
                                .setTitle(LanguageDataAdapter.GetInstance().getLocalizeString("alert_duplication_account_head_label_title"))
                                .setMainContent(LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title"))
                                .setPositiveButton(null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 후속처리 하지 않는다.
                                    }
                                })
                                .create().show();
                    }
                    return false;
                } else {
                    // 종료 처리
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putInt("errorCode", result.getErrorCode());
                    bundle.putString("errorMsg", result.getErrorMessage());
                    intent.putExtra("error", bundle);
                    getActivity().setResult(15019, intent);
                    getActivity().finish();

                    return false;
                }
            } else {
                new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("errorui_account_connected_label_title")).show();
            }
            return false;
        } else {
            // 인증 요청 에러 발생
            new AsyncErrorDialog(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_server_status")).show();
        }
        return false;
    }

    /**
     * Gives press feedback to the copy button and the change-password text by switching their text
     * color on down, and back on up or cancel; other actions such as move are ignored.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (id == mBtnUserkeyCopy.getId()) {
                        mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleOrangeText"));
                    } else if (id == mTxtChangePassword.getId()) {
                        mTxtChangePassword.setTextColor(JR.colorData("JoypleOrangeText"));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (id == mBtnUserkeyCopy.getId()) {
                        mTxtUserKeyCopy.setTextColor(JR.colorData("JoypleWhiteText"));
                    } else if (id == mTxtChangePassword.getId()) {
                        mTxtChangePassword.setTextColor(JR.colorData("JoypleWhiteText"));
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so the view still delivers the click to
            // onClickListener.
            return false;
        }
    };

    /**
     * A single handler for every tappable view, chosen by comparing view ids; the four provider
     * add buttons share requestThirdPartyConnect and differ only in the AuthType passed.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == mBtnUserkeyCopy.getId()) {
                // With no local user, nothing is copied and no toast is shown.
                JoypleUser user = Profile.getLocalUser();
                if (user != null) {
                    String userkey = user.getUserKey();

                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Joyple UserKey Copy", userkey);
                    clipboard.setPrimaryClip(clip);

                    MessageUtils.toast(getActivity(), LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_copy"));
                }
            } else if (id == mBtnAddGoogle.getId()) {
                requestThirdPartyConnect(AuthType.GOOGLE);
            } else if (id == mBtnAddFacebook.getId()) {
                requestThirdPartyConnect(AuthType.FACEBOOK);
            } else if (id == mBtnAddApple.getId()) {
                requestThirdPartyConnect(AuthType.APPLE);
            } else if (id == mBtnAddVTC.getId()) {
                requestThirdPartyConnect(AuthType.VTC);
            } else if (id == mBtnAddEmail.getId()) {
                // The email option opens the enroll screen instead of a third-party flow, and
                // passes this screen's mode along as the main fragment type.
                JoypleRegisterNEnrollFragment joypleFragment = new JoypleRegisterNEnrollFragment();
                joypleFragment.setFragmentType(FragmentType.JOYPLE_ENROLL);

                joypleFragment.setMainFragmentType(fragmentType);

                fragmentAware.fragmentSwitch(joypleFragment);
            } else if (id == mTxtChangePassword.getId()) {
                // mEmailAccount may still be null here if no connected email row was drawn.
                JoypleChangePasswordFragment joypleFragment = new JoypleChangePasswordFragment();
                Bundle bundle = new Bundle();
                bundle.putString(JoypleChangePasswordFragment.EMAIL_ACCOUNT, mEmailAccount);
                joypleFragment.setArguments(bundle);
                fragmentAware.fragmentSwitch(joypleFragment);
            }
        }
    };

    private void init() {
        // Cleared before the rows are drawn so that the first pass renders the Facebook rows
        // instead of taking the shortcut in setAuthInfo.
        mIsSettingFacebook = false;

        // 밑줄 템플릿
        SpannableString spannable = new SpannableString(mTxtUserKeyCopy.getText());
        // The span covers the whole text, from 0 to its length; for an empty string that is an
        // empty range and has no visible effect.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        mTxtUserKeyCopy.setText(spannable);

        spannable = new SpannableString(mTxtChangePassword.getText());
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        mTxtChangePassword.setText(spannable);

        // Mode decides how the rows are filled: settings mode reads each service's link state,
        // while any other mode just shows the link-now section filtered by enabled providers.
        if (fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
            setAccountsInfo();
        } else {
            setAccountsInfoWithGuest();
        }

        // Listeners are attached after the rows are filled. The add buttons are registered in both
        // modes, even for rows that were hidden.
        mBtnUserkeyCopy.setOnTouchListener(onTouchListener);
        mTxtChangePassword.setOnTouchListener(onTouchListener);

        mBtnUserkeyCopy.setOnClickListener(onClickListener);
        mBtnAddGoogle.setOnClickListener(onClickListener);
        mBtnAddFacebook.setOnClickListener(onClickListener);
        mBtnAddEmail.setOnClickListener(onClickListener);
        mBtnAddVTC.setOnClickListener(onClickListener);
        mBtnAddApple.setOnClickListener(onClickListener);
        mTxtChangePassword.setOnClickListener(onClickListener);
    }

    /**
     * Links the chosen provider to the current account. It does nothing when the sync flag cannot
     * be taken, and releases the flag in the callback before any result handling. In guest-link
     * mode the session is restored from token info first. The provider's own error dialog is
     * switched off so that only checkAccountSwitch reports failures.
     */
    private void requestThirdPartyConnect(AuthType type) {
        if (!fragmentAware.flagStartSync()) {
            // 동기화 불가능 상태
            return;
        }

        if (fragmentType == FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI) {
            JoypleSession.restoreSessionByTokenInfo();
        }

        JoypleLoadingManager.GetInstance().showProgress(getActivity(), true);

        AuthClient.getInstance(type.getLoginType()).setShowThirdPartyLinkErrorDialog(false);  //3rd party 연동이 실패 되었을시 에러 다이얼로그 감추기
        /**
         * 서비스 아이디 연동 요청
         */

        Joyple.getInstance().linkServiceWithAuthType(activity, type, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);

                // Released before checkAccountSwitch, so the next link tap is allowed even when
                // the result stops the flow below.
                fragmentAware.flagEndSync();

                // 계정 전환 확인 처리
                if (!checkAccountSwitch(result)) {
                    return;
                }

                // After a successful link the profile is fetched again. A failed fetch returns
                // silently. On success, settings mode redraws the rows from the new data, while
                // other modes return result code 15010 and close.
                com.galvano.platform.Joyple.User.RequestProfile(getActivity(), new IJoypleResultCallback<JoypleProfile>() {
                    @Override
                    public void onResult(JoypleResult<JoypleProfile> result) {
                        JoypleLoadingManager.GetInstance().hideProgress(getActivity(), true);
                        if (!result.isSuccess()) {
                            return;
                        }

                        if (fragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {
                            setAccountsInfo();
                        } else {
                            getActivity().setResult(15010);
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * 계정 정보 셋팅
     */
    private void setAccountsInfo() {
        // Shows the key, or an empty string when there is no local user, before the service list
        // is checked. A null list therefore still updates the key, but leaves every row and
        // section as it was.
        JoypleUser localUser = Profile.getLocalUser();

        String userKey = "";
        if (localUser != null) {
            userKey = localUser.getUserKey();
        }

        mTxtUserKey.setText(userKey);

        if (Profile.getServices() == null) {
            JoypleLogger.d("joyple serviceList Error");
            return;
        }

        boolean isShowConnectLable = false;
        boolean isShowAddLable = false;

        // Each UI auth code updates its own rows through setAuthInfo. A section stays visible when
        // at least one provider lands in it. For example, Google connected, Facebook unlinked and
        // Apple disabled shows both sections; if every enabled provider is connected, the link-now
        // section is hidden.
        for (int authCode : AuthType.getJoypleUIAuthCode()) {

            ConnectServceState state = setAuthInfo(authCode);

            if (state == ConnectServceState.CONNECTED) {
                isShowConnectLable = true;
            } else if (state == ConnectServceState.ADD) {
                isShowAddLable = true;
            }
        }

        if (isShowConnectLable) {
            mLayoutConnect.setVisibility(View.VISIBLE);
        } else {
            mLayoutConnect.setVisibility(View.GONE);
        }

        if (isShowAddLable) {
            mLayoutAdd.setVisibility(View.VISIBLE);
        } else {
            mLayoutAdd.setVisibility(View.GONE);
        }
    }

    /**
     * In guest mode the already-linked section is always hidden and the link-now section always
     * shown, with no per-service state read. Only rows of disabled providers are hidden, and the
     * email rows keep their layout visibility.
     */
    private void setAccountsInfoWithGuest() {
        mLayoutConnect.setVisibility(View.GONE);
        mLayoutAdd.setVisibility(View.VISIBLE);

        JoypleUser localUser = Profile.getLocalUser();
        String userKey = "";

        if (localUser != null) {
            userKey = localUser.getUserKey();
        }

        mTxtUserKey.setText(userKey);

        if (!Joyple.getInstance().enableAuthProvider(AuthType.GOOGLE)) {
            mLayoutConnectGoogle.setVisibility(View.GONE);
            mLayoutAddGoogle.setVisibility(View.GONE);
        }

        if (!Joyple.getInstance().enableAuthProvider(AuthType.FACEBOOK)) {
            mLayoutConnectFacebook.setVisibility(View.GONE);
            mLayoutAddFacebook.setVisibility(View.GONE);
        }

        if (!Joyple.getInstance().enableAuthProvider(AuthType.APPLE)) {
            mLayoutConnectApple.setVisibility(View.GONE);
            mLayoutAddApple.setVisibility(View.GONE);
        }

        if (!Joyple.getInstance().enableAuthProvider(AuthType.VTC)) {
            mLayoutConnectVTC.setVisibility(View.GONE);
            mLayoutAddVTC.setVisibility(View.GONE);
        }

    }

    /**
     * Maps one auth code to its rows and returns the state. A disabled provider gets both rows
     * hidden and NOT_SUPPORTED, although email has no case in that switch, so its rows are left
     * alone. A connected service (isConnected() == 1) shows its linked row. A missing or
     * unconnected service shows its link-now row and yields ADD. A type matched by no case returns
     * ADD without changing any view.
     */
    private ConnectServceState setAuthInfo(int serviceCode) {
        ConnectServceState state = ConnectServceState.ADD;

        AuthType authType = AuthType.valueOf(serviceCode);
        if (!Joyple.getInstance().enableAuthProvider(authType)) {
            switch (authType) {
                case GOOGLE:
                    mLayoutConnectGoogle.setVisibility(View.GONE);
                    mLayoutAddGoogle.setVisibility(View.GONE);

                    break;
                case FACEBOOK:
                    mLayoutConnectFacebook.setVisibility(View.GONE);
                    mLayoutAddFacebook.setVisibility(View.GONE);
                    break;
                case APPLE:
                    mLayoutConnectApple.setVisibility(View.GONE);
                    mLayoutAddApple.setVisibility(View.GONE);
                    break;
                case VTC:
                    mLayoutConnectVTC.setVisibility(View.GONE);
                    mLayoutAddVTC.setVisibility(View.GONE);
                    break;
            }

            return ConnectServceState.NOT_SUPPORTED;
        }

        boolean isConnect = false;
        JoypleService service = Profile.getService(serviceCode);

        String accountId = "";
        if (service != null) {
            if (service.isConnected() == 1) {
                isConnect = true;
            }

            // The id is read even for an unconnected service, but only the connected branches
            // display it.
            accountId = service.getServiceId();
        }

        switch (authType) {
            case GOOGLE:
                if (isConnect) {
                    mLayoutConnectGoogle.setVisibility(View.VISIBLE);
                    mLayoutAddGoogle.setVisibility(View.GONE);

                    state = ConnectServceState.CONNECTED;

                    mTxtConnectGoogleAccount.setText(accountId);
                } else {
                    mLayoutConnectGoogle.setVisibility(View.GONE);
                    mLayoutAddGoogle.setVisibility(View.VISIBLE);
                }

                break;
            case FACEBOOK:
                // 페이스북 서비스가 이미 셋팅된 경우 connect 상태로 반복 수행하는걸 막는다
                if (mIsSettingFacebook) {
                    return ConnectServceState.CONNECTED;
                }

                if (isConnect) {
                    mIsSettingFacebook = true;
                    mLayoutConnectFacebook.setVisibility(View.VISIBLE);
                    mLayoutAddFacebook.setVisibility(View.GONE);

                    state = ConnectServceState.CONNECTED;

                    // An empty id still counts as connected; the localized no-info text is shown
                    // in place of the id.
                    if (accountId.length() > 0) {
                        mTxtConnectFacebookAccount.setText(accountId);
                    } else {
                        mTxtConnectFacebookAccount.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_no_info"));
                    }
                } else {
                    mLayoutConnectFacebook.setVisibility(View.GONE);
                    mLayoutAddFacebook.setVisibility(View.VISIBLE);
                }

                break;
            case APPLE:
                if (isConnect) {
                    mLayoutConnectApple.setVisibility(View.VISIBLE);
                    mLayoutAddApple.setVisibility(View.GONE);

                    state = ConnectServceState.CONNECTED;

                    // For Apple the linked row always shows the no-info text, never the service
                    // id.
                    mTxtConnectAppleAccount.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_profile_no_info"));
                } else {
                    mLayoutConnectApple.setVisibility(View.GONE);
                    mLayoutAddApple.setVisibility(View.VISIBLE);
                }

                break;
            case VTC:
                if (isConnect) {
                    mLayoutConnectVTC.setVisibility(View.VISIBLE);
                    mLayoutAddVTC.setVisibility(View.GONE);

                    state = ConnectServceState.CONNECTED;

                    mTxtConnectVTCAccount.setText(accountId);
                } else {
                    mLayoutConnectVTC.setVisibility(View.GONE);
                    mLayoutAddVTC.setVisibility(View.VISIBLE);
                }

                break;
            case EMAIL:
                if (isConnect) {
                    // Saved so the change-password screen opened from this row receives the linked
                    // address.
                    mEmailAccount = accountId;
                    mLayoutConnectEmail.setVisibility(View.VISIBLE);
                    mLayoutAddEmail.setVisibility(View.GONE);

                    state = ConnectServceState.CONNECTED;

                    mTxtConnectEmailAccount.setText(accountId);
                } else {
                    mLayoutConnectEmail.setVisibility(View.GONE);
                    mLayoutAddEmail.setVisibility(View.VISIBLE);
                }

                break;
        }

        return state;
    }


    /**
     * Offered after the server reports a duplicate of type 2. The message joins the guide and
     * select texts with one newline and the small guide text with a blank line. Confirming closes
     * the activity with result code 15009 and the server JSON as a string under "data", or an
     * empty string when the JSON is null. Cancelling only dismisses the dialog.
     */
    private void showLinkDialog(final JSONObject jsonData) {
        String alert_guide_text, alert_select_text, alert_small_text;

        alert_guide_text = LanguageDataAdapter.GetInstance().getLocalizeString("alert_duplication_account_guide_label_text");
        alert_select_text = LanguageDataAdapter.GetInstance().getLocalizeString("alert_duplication_account_select_label_text");
        alert_small_text = LanguageDataAdapter.GetInstance().getLocalizeString("alert_duplication_account_small_guide_label_text");


        new JoypleDialog.Builder(getActivity())
                .setTitle(LanguageDataAdapter.GetInstance().getLocalizeString("alert_duplication_account_head_label_title"))
                .setMainContent(alert_guide_text + "\n" + alert_select_text + "\n\n" + alert_small_text)
                .setPositiveButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("data", (jsonData == null ? "" : jsonData.toString()));

                        getActivity().setResult(15009, intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }
}
