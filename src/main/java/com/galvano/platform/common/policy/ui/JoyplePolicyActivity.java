/*
 * Shows the policy agreement screen. It reads a list of JoyplePolicyInfo from the
 * "arrJoyplePolicyInfo" intent extra, sorts it by ordering and adds one JoyplePolicyItemView per
 * entry. Each view is registered with a JoyplePolicyUIManager, which is told how many entries are
 * required and reports back through notifyRequiredClickwrap. That callback enables the agree
 * button only when it gets true. The agree button and the agree-all button both return the same
 * list objects, whose agreement flags the item views changed in place, and then close the screen.
 * Back presses are ignored, so those buttons are the way out.
 */
package com.galvano.platform.common.policy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 약관 화면.
 *
 */
public class JoyplePolicyActivity extends FragmentActivity implements JoyplePolicyUIManager.MainView {


    private static String TAG = JoypleUtil.GetClassTagName(JoyplePolicyActivity.class);

    private LinearLayout mContentLayout;
    private RelativeLayout mAgreeBtn;
    private RelativeLayout mAgreeBg;

    private JoyplePolicyUIManager mJoyplePolicyUIManager;
    private ArrayList<JoyplePolicyInfo> mJoyplePolicyInfos;

    /**
     * System UI visibility flags read once in onCreate and reapplied on every focus gain.
     */
    private int mUiOption;
    private View mDecorView;


    /**
     * Overlay that consumes all touches while visible; it stays hidden until agree-all is pressed.
     */
    private RelativeLayout mNoTouchLayout;


    /**
     * onCreate.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a main context the screen closes before any layout is inflated; no result is
        // set, so the caller receives the default RESULT_CANCELED with no data.
        if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {

            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();

            return;

        }


        mDecorView = getWindow().getDecorView();

        mUiOption = getWindow().getDecorView().getSystemUiVisibility();

        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView(JR.layout("joyple_policy_main"));

        // Must run after setContentView, since it looks up views, and before the loop below, which
        // adds rows to mContentLayout.
        uiInit();

        mJoyplePolicyUIManager = new JoyplePolicyUIManager(this);

        // The caller must supply this extra; the list is sorted in place and the same objects are
        // returned in finishJoyplePolicyUI, so checkbox changes show up in the result.
        mJoyplePolicyInfos = (ArrayList<JoyplePolicyInfo>) getIntent().getSerializableExtra("arrJoyplePolicyInfo");

        // Stable sort by JoyplePolicyInfo.compareTo, so rows appear by ascending ordering value.
        Collections.sort(mJoyplePolicyInfos);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        JoyplePolicyItemView itemView;

        // For each entry, the info is bound before the view is registered, and the required count
        // is raised before checkRequiredPolicy runs; that is the same manager call the checkbox
        // handler makes on every click.
        for (JoyplePolicyInfo info : mJoyplePolicyInfos) {

            itemView = new JoyplePolicyItemView(this);
            itemView.setPolicyInfo(mJoyplePolicyUIManager, info);
            mJoyplePolicyUIManager.addIemView(itemView);
            mContentLayout.addView(itemView, params);

            if (info.isRequired()) {
                mJoyplePolicyUIManager.addTotalRequired();
            }
            mJoyplePolicyUIManager.checkRequiredPolicy(info);
        }

    }

    /**
     * UI 초기화.
     */
    private void uiInit() {

        mNoTouchLayout = (RelativeLayout) findViewById(JR.id("joyple_policy_no_touch"));
        // Returning true swallows each touch, so nothing beneath can be tapped during the
        // agree-all delay.
        mNoTouchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ((TextView) findViewById(JR.id("joyple_policy_title"))).setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_policy_title"));
        ((TextView) findViewById(JR.id("joyple_policy_agree_text"))).setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_agree_button"));
        ((TextView) findViewById(JR.id("joyple_policy_all_agree_text"))).setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_all_agree_button"));

        mContentLayout = (LinearLayout) findViewById(JR.id("joyple_policy_content"));

        mAgreeBg = (RelativeLayout) findViewById(JR.id("joyple_policy_agree_bg"));
        mAgreeBtn = (RelativeLayout) findViewById(JR.id("joyple_policy_agree_btn"));
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishJoyplePolicyUI();
            }
        });

        // The agree button starts disabled and only notifyRequiredClickwrap(true) makes it
        // clickable.
        mAgreeBtn.setClickable(false);
        mAgreeBtn.setFocusable(false);

        // Agree-all checks every row through the manager, blocks touches with the overlay, and
        // closes the screen after 500 ms so the checked state can be seen.
        findViewById(JR.id("joyple_policy_all_agree_btn")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mJoyplePolicyUIManager.allCheckedClickwrap();
                mNoTouchLayout.setVisibility(View.VISIBLE);

                // 약관 모두 동의 후 잠시 뒤 화면 종료.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finishJoyplePolicyUI();
                    }
                }, 500);
            }
        });

    }

    /**
     * 약관 정보를 결과로 전달하고 화면을 종료한다.
     */
    private void finishJoyplePolicyUI() {

        // The result code is RESULT_CANCELED for both buttons; the outcome is carried only by each
        // entry's agreement flag in the returned list.
        Intent intent = new Intent();
        intent.putExtra("arrJoyplePolicyInfo", mJoyplePolicyInfos);
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    /**
     * 필수(체크) 약관에 대한 상태를 알린다.
     *
     * @param flag true: 동의(체크) 모두 선택, false: 동의(체크) 미선택
     */
    @Override
    public void notifyRequiredClickwrap(boolean flag) {

        // 약관 전체 동의 상태에 따라 버튼 상태와 배경 변경.
        mAgreeBtn.setClickable(flag);
        // Focusability follows clickability so a disabled button cannot be reached by focus
        // navigation either.
        mAgreeBtn.setFocusable(flag);

        // The background marks the state: the confirm drawable when enabled, the cancel drawable
        // when not.
        if (flag) {
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_confirm_btn"));
        } else {
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_cancel_btn"));
        }
    }

    /**
     * SYSTEM UI 변경 대응
     *
     * @param hasFocus boolean
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Only on gaining focus; the flags captured in onCreate are passed again to
        // hideSoftHomeKey.
        if (hasFocus) {
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
        }
    }

    //시스템 백버튼 처리를 막기 위해 오버라이드는 필요.
    @Override
    public void onBackPressed() {
    }
}
