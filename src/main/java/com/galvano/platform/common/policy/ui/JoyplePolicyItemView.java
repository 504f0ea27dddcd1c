/*
 * Displays one row of the policy screen: the entry's comment (highlighted through getHtmlComment),
 * a checkbox for its agreement flag and a detail icon that opens its URL in a webview.
 * setPolicyInfo must be called before the user can interact, because both click handlers use the
 * bound info and manager. A checkbox click writes the new state into the shared JoyplePolicyInfo
 * and then notifies the manager. For NIGHT_PUSH entries it also shows a toast with the company,
 * the current UTC date and a localized agree or disagree text. The manager uses setCheckBoxState
 * to set box and flag together.
 */
package com.galvano.platform.common.policy.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.model.PolicyType;
import com.galvano.platform.common.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 약관 항목 뷰.
 *
 */
public class JoyplePolicyItemView extends RelativeLayout implements JoyplePolicyUIManager.ItemView {

    private JoyplePolicyUIManager mJoyplePolicyUIManager;
    private JoyplePolicyInfo mJoyplePolicyInfo;
    private CheckBox mCheckBox;
    private TextView mPolicyComment;
    private ImageView mPolicyDetail;

    private Activity mActiviy;


    public JoyplePolicyItemView(Context context) {

        super(context);

        // The context must be an Activity, otherwise this cast throws ClassCastException; it is
        // used for the UI thread, the webview and toasts.
        mActiviy = (Activity) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this RelativeLayout and
        // the findViewById calls below find them.
        inflater.inflate(JR.layout("joyple_policy_item"), this, true);


        mPolicyComment = findViewById(JR.id("joyple_policy_text"));


        mPolicyDetail = findViewById(JR.id("joyple_policy_btn_detail"));
        mPolicyDetail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only reachable when the URL is non-empty, since setPolicyInfo hides the icon
                // otherwise.
                Joyple.Common.ShowWebview(mActiviy, false, mJoyplePolicyInfo.getUrl(), null);
            }
        });


        mCheckBox = findViewById(JR.id("joyple_policy_checkBox"));
        mCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                CheckBox checkBox = (CheckBox) view;
                // isChecked already reflects the toggle this click made.
                final boolean checkedFlag = checkBox.isChecked();

                // 동의 상태 변경.
                mJoyplePolicyInfo.setIsAgreePolicy(checkedFlag);

                // Runs after the flag is updated so the manager sees the new agreement state.
                mJoyplePolicyUIManager.checkRequiredPolicy(mJoyplePolicyInfo);

                if (mJoyplePolicyInfo.getType() == PolicyType.NIGHT_PUSH) {
                    if (checkedFlag) {
                        MessageUtils.toast(mActiviy, getNightPushToastMessage(true));
                    } else {
                        MessageUtils.toast(mActiviy, getNightPushToastMessage(false));
                    }
                }


            }
        });
    }

    /**
     * Date only, formatted in UTC, so it can differ from the local date: at 08:00 local time in
     * UTC+9 it still shows the previous day.
     */
    private String getCurrentTimeData() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        simpleDateFormat.setTimeZone(utc);
        return simpleDateFormat.format(new Date());
    }

    /**
     * Builds "[ company ] date message" for most languages, but "[ company ] message(date)" when
     * the language is "ru"; an empty company yields "[  ] ".
     */
    private String getNightPushToastMessage(boolean agree) {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ");
        builder.append(mJoyplePolicyInfo.getCompany());
        builder.append(" ] ");

        String message = agree ? LanguageDataAdapter.GetInstance().getLocalizeString("ui_agree_night_push") :
                LanguageDataAdapter.GetInstance().getLocalizeString("ui_disagree_night_push");

        if (JoypleGameInfoManager.GetInstance().getJoypleLanguage().equals("ru")) {
            builder.append(message);
            builder.append("(");
            builder.append(getCurrentTimeData());
            builder.append(")");
        } else {
            builder.append(getCurrentTimeData());
            builder.append(" ");
            builder.append(message);
        }

        return builder.toString();
    }


    /**
     * setChecked does not fire the OnClickListener, so this path skips the manager callback and
     * the night-push toast.
     */
    @Override
    public void setCheckBoxState(boolean checkedFlag) {
        mCheckBox.setChecked(checkedFlag);
        mJoyplePolicyInfo.setIsAgreePolicy(checkedFlag);
    }

    /**
     * 약관 정보 설정.
     */
    public void setPolicyInfo(JoyplePolicyUIManager uiManager, JoyplePolicyInfo policyInfo) {

        mJoyplePolicyUIManager = uiManager;
        mJoyplePolicyInfo = policyInfo;

        // runOnUiThread runs at once on the UI thread and posts otherwise, so views are only
        // touched on the UI thread.
        mActiviy.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPolicyComment.setText(mJoyplePolicyInfo.getHtmlComment());
                mCheckBox.setChecked(mJoyplePolicyInfo.isAgreePolicy());

                // INVISIBLE keeps the icon's space, so rows without a URL stay aligned with those
                // that have one.
                if (mJoyplePolicyInfo.getUrl().isEmpty()) {
                    mPolicyDetail.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
