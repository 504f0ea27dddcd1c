/*
 * Hosts the account screens in one activity: it reads a UI type from the launching intent, adds
 * the matching first fragment, and keeps the title bar, back button and slide menu in step as
 * fragments are pushed and popped. Fragments call back through the FragmentAware methods to switch
 * screens, finish the activity, report when they start, hide the main layout, and take or release
 * the shared back-press flag. Both the on-screen back button and system back go through
 * fragmentPushBack, which closes an open menu, finishes with a result code when nothing is
 * stacked, or pops a screen and retitles. Menu entries open web views, customer support, the
 * policy page or the delete account screen, some after an asynchronous request whose callback
 * shows either the page or an error dialog.
 */
package com.galvano.platform.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.core.JoypleUIType;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.common.FragmentType;
import com.galvano.platform.account.ui.common.JoypleActivity;
import com.galvano.platform.account.ui.custom.SlideMenu;
import com.galvano.platform.account.ui.fragment.JoypleAccountSettingFragment;
import com.galvano.platform.account.ui.fragment.JoypleDeleteAccountFragment;
import com.galvano.platform.account.ui.fragment.JoypleLoginFragment;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleActivityHelper;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.model.PolicyType;
import com.galvano.platform.common.utils.AsyncErrorDialog;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.webview.JoypleWebViewManager;

import java.util.List;

import org.json.JSONObject;

/**
 * The listeners compare view ids against the view fields, so every field they read must be
 * assigned in onCreate before init() registers them.
 */
public class JoypleMainActivity extends JoypleActivity implements FragmentAware {

    private static String TAG = JoypleUtil.GetClassTagName(JoypleMainActivity.class);

    /**
     * Monitor for mbBtnSync, so the test and the set in flagStartSync happen as one step and
     * cannot interleave with flagEndSync.
     */
    private final Object mBtnSyncLock = new Object();
    /**
     * True while a back action is in progress; set by flagStartSync and cleared by flagEndSync, so
     * a second back press arriving before the first is handled is dropped.
     */
    private boolean mbBtnSync = false;

    private View mDecorView;
    /**
     * System UI visibility flags read from the decor view once in onCreate and reapplied each time
     * the window regains focus; later changes to the window's flags are not picked up.
     */
    private int mUiOption;

    /**
     * Requested screen set, LOGIN_UI unless the intent carries another value; it also picks the
     * login or switch-account title and decides whether the menu button comes back when the back
     * stack gets shallow.
     */
    private JoypleUIType mUiType;

    private RelativeLayout mMainBackground;
    private RelativeLayout mMainLayout;

    private RelativeLayout mBtnBack;
    private RelativeLayout mBtnMenu;
    private RelativeLayout mBtnClose;

    private SlideMenu mSlidingMenu;
    private RelativeLayout mLayoutGames;
    private ImageButton mBtnGames;
    private ImageButton mBtnCommunity;
    private ImageButton mBtnHelp;
    private ImageButton mBtnClauses;
    private ImageButton mBtnDelete;

    private TextView mTxtTitle;
    private TextView mTxtGames;
    private TextView mTxtCommunity;
    private TextView mTxtHelp;
    private TextView mTxtClauses;
    private TextView mTxtDelete;

    /**
     * Type of the root screen added by init(); fragmentPushBack restores its title once the stack
     * is shallow, and the help entry uses it to choose which customer-support call to make.
     */
    private FragmentType mMainFragmentType;

    private String getPolicyTitle() {

        return LanguageDataAdapter.GetInstance().getLocalizeString("ui_setting_clickwrap_label_title_");
    }

    private String getUrlWithLanguage(String url) {

        String language = JoypleGameInfoManager.GetInstance().getJoypleLanguage();

        if ("ko".equals(language)) {
            url += "&lang=ko";
        } else if ("en".equals(language)) {
            url += "&lang=en";
        } else if ("ja".equals(language)) {
            url += "&lang=ja";
        } else if ("zh".equals(language)) {
            url += "&lang=zh";
        } else if ("zt".equals(language)) {
            url += "&lang=zt";
        } else {
            url += "&lang=ko";
        }

        return url;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Dispatch is by comparing the clicked view's id with each field's id, checked in
            // order, so the first match wins.
            int viewID = v.getId();

            if (viewID == mMainBackground.getId()) {
                hideSoftKeyboard(mMainBackground);

            } else if (viewID == mBtnBack.getId()) {
                // This path calls fragmentPushBack without flagStartSync, so on-screen back taps
                // are not filtered by the flag; the flagEndSync calls inside only clear it.
                fragmentPushBack();

            } else if (viewID == mBtnMenu.getId()) {
                if (mSlidingMenu.isShowMenu() == true) {
                    mSlidingMenu.closeMenu();
                } else {
                    mSlidingMenu.openMenu();
                }

            } else if (viewID == mBtnClose.getId()) {
                // Same result code as the empty back stack case in fragmentPushBack, so the caller
                // sees closing and backing out of the root screen the same way.
                setResult(15012);
                finish();

            } else if (viewID == mBtnGames.getId()) {
                String siteUrl = "https://games.example/?platform=Y";
                String url = getUrlWithLanguage(siteUrl);
                String title = LanguageDataAdapter.GetInstance().getLocalizeString("ui_joycitygame_joycitygame_top_title");
                JoypleWebViewManager.GetInstance().showWebView(JoypleMainActivity.this, true, url, title, null);

            } else if (viewID == mBtnCommunity.getId()) {

                // The URL is fetched asynchronously; on failure the callback does nothing, so the
                // tap has no visible effect.
                JoypleGameInfoManager.GetInstance().requestCommunityUrl(new IJoypleResultCallback<String>() {
                    public void onResult(JoypleResult<String> result) {

                        if (result.isSuccess()) {
                            String url = result.getContent();

                            Joyple.Common.ShowWebview(JoypleMainActivity.this, false, url, null);
                        }
                    }
                });
            } else if (viewID == mBtnHelp.getId()) {

                // On the account settings screen the signed-in user's nickname, server name and
                // user fields are passed along; every other screen uses the overload without them.
                // Both callbacks ignore the result.
                if (mMainFragmentType == FragmentType.JOYPLE_ACCOUNT_SETTING) {

                    String nickName, serverName, userFields;

                    nickName = com.galvano.platform.account.core.Joyple.getInstance().getNickName();
                    serverName = com.galvano.platform.account.core.Joyple.getInstance().getServerName();
                    userFields = com.galvano.platform.account.core.Joyple.getInstance().getUserFields();

                    com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, nickName, serverName, userFields, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                        }
                    });

                } else {
                    com.galvano.platform.account.core.Joyple.getInstance().showCustomerServiceByUI(JoypleMainActivity.this, new IJoypleResultCallback<Void>() {
                        @Override
                        public void onResult(JoypleResult<Void> result) {
                        }
                    });
                }

            } else if (viewID == mBtnClauses.getId()) {
                showPolicyWebView();
            } else if (viewID == mBtnDelete.getId()) {

                // The menu is closed before the switch so the delete screen is not left behind an
                // open menu; fragmentSwitch also sets its title.
                mSlidingMenu.closeMenu();
                fragmentSwitch(new JoypleDeleteAccountFragment());

            }
        }
    };

    /**
     * Colours the label of the touched menu button white while pressed and gray again on release.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int viewID = v.getId();
            int eventAction = event.getAction();

            if (eventAction == MotionEvent.ACTION_DOWN) {

                if (viewID == mBtnGames.getId()) {
                    mTxtGames.setTextColor(JR.colorData("JoypleWhiteText"));

                } else if (viewID == mBtnCommunity.getId()) {
                    mTxtCommunity.setTextColor(JR.colorData("JoypleWhiteText"));

                } else if (viewID == mBtnHelp.getId()) {
                    mTxtHelp.setTextColor(JR.colorData("JoypleWhiteText"));

                } else if (viewID == mBtnClauses.getId()) {
                    mTxtClauses.setTextColor(JR.colorData("JoypleWhiteText"));

                } else if (viewID == mBtnDelete.getId()) {
                    mTxtDelete.setTextColor(JR.colorData("JoypleWhiteText"));
                }

            } else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                if (viewID == mBtnGames.getId()) {
                    mTxtGames.setTextColor(JR.colorData("JoypleGrayText"));

                } else if (viewID == mBtnCommunity.getId()) {
                    mTxtCommunity.setTextColor(JR.colorData("JoypleGrayText"));

                } else if (viewID == mBtnHelp.getId()) {
                    mTxtHelp.setTextColor(JR.colorData("JoypleGrayText"));

                } else if (viewID == mBtnClauses.getId()) {
                    mTxtClauses.setTextColor(JR.colorData("JoypleGrayText"));

                } else if (viewID == mBtnDelete.getId()) {
                    mTxtDelete.setTextColor(JR.colorData("JoypleGrayText"));
                }
            }
            // Returning false leaves the event unconsumed, so the button still receives it and the
            // click listener fires.
            return false;
        }
    };

    /**
     * Builds the root view with the slide menu already attached, so the menu buttons can be looked
     * up with findViewById after setContentView.
     */
    private View getViewWithCustomMenu() {

        View mainLayout = getLayoutInflater().inflate(JR.layout("joyple_main"), null);
        mSlidingMenu = (SlideMenu) mainLayout.findViewById(JR.id("joyple_main_base"));
        // The SlideMenu is passed as parent only for layout parameters; attachToRoot is false
        // because setMenu receives the menu view itself.
        View menuLayout = getLayoutInflater().inflate(JR.layout("joyple_menu"), mSlidingMenu, false);

        mSlidingMenu.setMenu(menuLayout);

        return mainLayout;
    }

    private void init() {

        mMainBackground.setOnClickListener(mOnClickListener);

        mBtnBack.setOnClickListener(mOnClickListener);
        mBtnMenu.setOnClickListener(mOnClickListener);
        mBtnClose.setOnClickListener(mOnClickListener);

        mBtnDelete.setOnClickListener(mOnClickListener);
        mBtnGames.setOnClickListener(mOnClickListener);
        mBtnCommunity.setOnClickListener(mOnClickListener);
        mBtnHelp.setOnClickListener(mOnClickListener);
        mBtnClauses.setOnClickListener(mOnClickListener);

        mBtnDelete.setOnTouchListener(mOnTouchListener);
        mBtnGames.setOnTouchListener(mOnTouchListener);
        mBtnCommunity.setOnTouchListener(mOnTouchListener);
        mBtnHelp.setOnTouchListener(mOnTouchListener);
        mBtnClauses.setOnTouchListener(mOnTouchListener);

        // The back button starts hidden; fragmentOnStart shows it when a LAYER fragment starts,
        // and fragmentPushBack hides it again when the stack gets shallow.
        mBtnBack.setVisibility(View.INVISIBLE);

        // China builds drop the games entry from the menu, so its click and touch handlers are
        // never reached.
        if (JoypleGameInfoManager.GetInstance().isChinaBuild() == true)
            mLayoutGames.setVisibility(View.GONE);

        mUiType = JoypleUIType.LOGIN_UI;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The intent extra is an int mapped through JoypleUIType.valueOf(int); with no extras
            // the LOGIN_UI default stays, and a missing key reads as 0.
            mUiType = JoypleUIType.valueOf(bundle.getInt("joyple_main_ui_type", 0));
        }

        // No default branch: a type outside these four adds no fragment and leaves
        // mMainFragmentType unset.
        switch (mUiType) {
            case LOGIN_UI:
            case SWITCH_ACCOUNT_UI:

                //-------------------------------------
                // Login UI
                //-------------------------------------
                JoypleLoginFragment loginFragment = new JoypleLoginFragment();
                mMainFragmentType = loginFragment.getFragmentType();
                setMainTitle(mMainFragmentType);
                addFragment(loginFragment);
                break;

            case GUEST_ACCOUNT_LINK_UI:

                // Guest link mode shows the menu button but removes the delete entry and its label
                // from the menu.
                mBtnMenu.setVisibility(View.VISIBLE);
                mBtnDelete.setVisibility(View.GONE);
                mTxtDelete.setVisibility(View.GONE);

                //-------------------------------------
                // AccountSetting UI
                //-------------------------------------
                JoypleAccountSettingFragment guestFragment = new JoypleAccountSettingFragment();
                // The same fragment class serves both account setting modes, so the type is set on
                // the fragment explicitly and mirrored in mMainFragmentType.
                guestFragment.setFragmentType(FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI);
                mMainFragmentType = FragmentType.JOYPLE_GUEST_ACCOUNT_LINK_UI;
                setMainTitle(mMainFragmentType);
                addFragment(guestFragment);
                break;

            case ACCOUNT_SETTING_UI:

                //-------------------------------------
                // AccountSetting UI
                //-------------------------------------
                mBtnMenu.setVisibility(View.VISIBLE);
                JoypleAccountSettingFragment settingFragment = new JoypleAccountSettingFragment();
                settingFragment.setFragmentType(FragmentType.JOYPLE_ACCOUNT_SETTING);
                mMainFragmentType = FragmentType.JOYPLE_ACCOUNT_SETTING;
                setMainTitle(mMainFragmentType);
                addFragment(settingFragment);
                break;
        }
    }

    /**
     * Titles come from localized string keys; types without a case here leave the current title
     * unchanged. The login type shows the login title only for LOGIN_UI and the switch-account
     * title for any other UI type.
     */
    private void setMainTitle(FragmentType type) {

        switch (type) {
            case JOYPLE_LOGIN:
                if (mUiType == JoypleUIType.LOGIN_UI) {
                    mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_login_title"));
                } else {
                    mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_switch_account_title"));
                }
                break;
            case JOYPLE_ACCOUNT_SETTING:
                mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_account_settings_title"));
                break;
            case JOYPLE_GUEST_ACCOUNT_LINK_UI:
                mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_link_account_title"));
                break;
            case JOYPLE_REGISTER:
            case JOYPLE_ENROLL:
                mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_register_title"));
                break;
            case JOYPLE_FIND_PASSWORD:
                mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_finding_password"));
                break;
            case JOYPLE_DELETE_ACCOUNT:
                mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_delete_platform_account"));
                break;
            case JOYPLE_CHANGE_PASSWORD:
            case JOYPLE_CHANGE_PASSWORD_CONFIRM:
                mTxtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_email_change_password"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the shared main context the activity finishes before any view is set, so init()
        // never runs and no fragment is added.
        if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }

        // Pan mode keeps the focused field visible by shifting the window instead of resizing the
        // layout when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        View mainLayout = getViewWithCustomMenu();

        setContentView(mainLayout);
        // The content container id is set before init() adds the first fragment.
        setContentViewId(JR.id("joyple_main_content"));

        mMainBackground = (RelativeLayout) findViewById(JR.id("joyple_main_background"));
        mMainLayout = (RelativeLayout) findViewById(JR.id("joyple_main_layout"));

        mBtnBack = (RelativeLayout) findViewById(JR.id("joyple_main_pre_btn"));
        mBtnMenu = (RelativeLayout) findViewById(JR.id("joyple_menu_btn"));
        mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_main_close_btn"));

        mLayoutGames = (RelativeLayout) findViewById(JR.id("joyple_menu_game_layout"));

        mBtnGames = (ImageButton) findViewById(JR.id("joyple_menu_game_btn"));
        mBtnCommunity = (ImageButton) findViewById(JR.id("joyple_menu_community_btn"));
        mBtnHelp = (ImageButton) findViewById(JR.id("joyple_menu_help_btn"));
        mBtnClauses = (ImageButton) findViewById(JR.id("joyple_menu_clauses_btn"));
        mBtnDelete = (ImageButton) findViewById(JR.id("joyple_menu_delete_btn"));

        mTxtTitle = (TextView) findViewById(JR.id("joyple_main_title_text"));
        mTxtGames = (TextView) findViewById(JR.id("joyple_menu_game_text"));
        mTxtCommunity = (TextView) findViewById(JR.id("joyple_menu_community_text"));
        mTxtHelp = (TextView) findViewById(JR.id("joyple_menu_help_text"));
        mTxtClauses = (TextView) findViewById(JR.id("joyple_menu_clauses_text"));
        mTxtDelete = (TextView) findViewById(JR.id("joyple_menu_delete_text"));

        // For Russian the menu labels are read with the English language code; every other
        // language uses the current localization.
        if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ru")) {
            mTxtGames.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_galvano_games", "en"));
            mTxtCommunity.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_community", "en"));
            mTxtHelp.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_game_customer_support", "en"));
            mTxtClauses.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_term_of_use", "en"));
            mTxtDelete.setText(LanguageDataAdapter.GetInstance().getLocalizeStringWithLanguageCode("ui_see_more_delete_platform_account", "en"));
        } else {
            mTxtGames.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_galvano_games"));
            mTxtCommunity.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_community"));
            mTxtHelp.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_game_customer_support"));
            mTxtClauses.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_term_of_use"));
            mTxtDelete.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_delete_platform_account"));
        }

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus returns after dialogs or other windows close, so the bars are hidden again with
        // the flags captured in onCreate.
        if (hasFocus)
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
    }

    public void onBackPressed() {
        // A press arriving while the flag is still set is ignored; fragmentPushBack clears the
        // flag on every path except finishing.
        if (!flagStartSync())
            return;
        fragmentPushBack();
    }

    @Override
    public void fragmentPushBack() {

        // While a loading indicator is shown for this activity, back does nothing but release the
        // flag.
        if (JoypleLoadingManager.GetInstance().isLoading(this) == true) {
            flagEndSync();
            return;
        }

        // An open menu absorbs the back press; the stack is left untouched.
        if (mSlidingMenu.isShowMenu() == true) {
            mSlidingMenu.closeMenu();
            flagEndSync();
            return;
        }

        // With nothing on the back stack the root screen is showing, so back closes the activity
        // with the same code as the close button.
        if (_fragmentManager.getBackStackEntryCount() == 0) {
            setResult(15012);
            finish();
            return;
        }

        flagEndSync();
        hideSoftKeyboard(mMainBackground);

        int count;

        // popFragment's result decides how many entries are treated as leaving: false means 2,
        // true means 1.
        if (popFragment() == false) {
            count = 2;
        } else {
            count = 1;
        }

        // Example: with 3 entries and count 1, the next screen is the entry at index 1, and its
        // name sets the title. With 1 entry and count 1 the root comes back: back is hidden, the
        // menu button returns in the two settings modes, and the root title is restored.
        if (_fragmentManager.getBackStackEntryCount() <= count) {
            mBtnBack.setVisibility(View.INVISIBLE);
            if (mUiType == JoypleUIType.GUEST_ACCOUNT_LINK_UI || mUiType == JoypleUIType.ACCOUNT_SETTING_UI) {
                mBtnMenu.setVisibility(View.VISIBLE);
            }
            setMainTitle(mMainFragmentType);
        } else {
            // Back stack entry names must be FragmentType constant names; any other name makes
            // valueOf throw IllegalArgumentException. The pop is not done yet, so the screen
            // shown next is the entry under the count entries being popped.
            setMainTitle(FragmentType.valueOf(_fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - count - 1).getName()));
        }

    }

    @Override
    public void fragmentSwitch(BaseFragment fragment) {

        // Title is set from the new fragment's own type after the switch is requested.
        switchFragment(fragment);
        setMainTitle(fragment.getFragmentType());
    }

    @Override
    public void fragmentFinish(final BaseFragment fragment) {
        finish();
    }

    @Override
    public void fragmentOnStart(final BaseFragment fragment) {
        // Only LAYER fragments swap the menu button for the back button; other menu types leave
        // both as they are.
        if (fragment.getFragmentType().getMenuType() == FragmentType.MenuType.LAYER) {

            if (mBtnBack != null) {
                mBtnBack.setVisibility(View.VISIBLE);
            }

            if (mBtnMenu != null) {
                mBtnMenu.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setMainVisibility(final int visibility) {
        if (mMainLayout != null) {
            // Posted to the UI thread because fragments may call this from other threads; the null
            // check skips calls made before onCreate found the layout.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMainLayout.setVisibility(visibility);
                }
            });
        }
    }

    @Override
    public boolean flagStartSync() {
        // Test and set happen under one lock, so of two callers racing here only one gets true.
        synchronized (mBtnSyncLock) {
            if (mbBtnSync == true)
                return false;
            mbBtnSync = true;
            JoypleLogger.d(TAG + "Starting async Joyple UI Btn");
            return true;
        }
    }

    @Override
    public void flagEndSync() {
        synchronized (mBtnSyncLock) {
            JoypleLogger.d(TAG + "Ending async Joyple UI Btn");
            mbBtnSync = false;
        }
    }

    private void showPolicyWebView() {
        // Two sources for the terms page: the policy list in the new policy UI, or a JSON object
        // with URL fields in the older one.
        if (Joyple.Common.IsEnableNewPolicyUI()) {
            Joyple.Common.RequestPolicyInfo(this, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                @Override
                public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                    if (!result.isSuccess()) {
                        // The dialog is posted to the UI thread because the callback thread is not
                        // fixed here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_network_status");
                                AsyncErrorDialog errorDialog = new AsyncErrorDialog(JoypleMainActivity.this, message);
                                errorDialog.show(result.getErrorCode());
                            }
                        });
                    } else {
                        String joyplePolicyUrl = "";

                        // Entries of type SERVICE_AD or SERVICE set the URL, and later entries
                        // overwrite earlier ones, so the last match in list order wins. Example:
                        // [SERVICE_AD a, SERVICE b] opens b. With no match the URL stays empty.
                        for (JoyplePolicyInfo policyInfo : result.getContent()) {
                            if (policyInfo.getType() != PolicyType.SERVICE_AD) {
                                if (policyInfo.getType() == PolicyType.SERVICE) {
                                    joyplePolicyUrl = policyInfo.getUrl();
                                }
                            } else {
                                joyplePolicyUrl = policyInfo.getUrl();
                            }
                        }

                        Joyple.Common.ShowWebview(JoypleMainActivity.this, false, joyplePolicyUrl, null);
                    }
                }
            });
        } else {
            Joyple.Common.RequestPolicyUrl(this, JoypleGameInfoManager.GetInstance().getJoypleLanguage(), new IJoypleResultCallback<JSONObject>() {
                @Override
                public void onResult(JoypleResult<JSONObject> result) {
                    if (result.isSuccess() == false) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = LanguageDataAdapter.GetInstance().getLocalizeString("joyple_alert_network_status");
                                AsyncErrorDialog errorDialog = new AsyncErrorDialog(JoypleMainActivity.this, message);
                                errorDialog.show(result.getErrorCode());
                            }
                        });
                    } else {
                        String joyplePolicyUrl = "";
                        JSONObject params = result.getContent();
                        // optString returns an empty string when the key is absent, which triggers
                        // the fallback below.
                        joyplePolicyUrl = params.optString("url2"); // 조이시티 이용약관

                        if (joyplePolicyUrl.isEmpty()) {
                            // The policy manager's click-bar policy URL is used when the response
                            // has no url2 value.
                            joyplePolicyUrl = JoyplePolicyManager.GetInstance().getClickBarGalvanoPolicy();
                        }

                        Joyple.Common.ShowWebview(JoypleMainActivity.this, false, joyplePolicyUrl, null);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the base class so the shared helper can route results of requests
        // started from this activity.
        JoypleActivityHelper.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed to the shared helper in the same way, after the base class
        // handles them.
        JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
