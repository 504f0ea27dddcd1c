package com.galvano.platform.account.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * The customer service (help desk) page in a web view. core.Joyple.showCustomerServiceByUI starts
 * it by name with the extras client_secret, uid (the encrypted user key or ""), lan, mcc,
 * nickname, server and user_fields; they go to the help desk page as query parameters. Closing
 * returns RESULT_OK.
 */
public class JoypleCustomerServiceActivity extends FragmentActivity {

    private static String TAG = JoypleUtil.GetClassTagName(JoypleCustomerServiceActivity.class);

    /**
     * The help desk page on the common server.
     */
    private static final String HELPDESK_URI = "/helpdesk";

    private static final String[] PARAM_KEYS = {"client_secret", "uid", "lan", "mcc", "nickname", "server", "user_fields"};

    private WebView mWebView;
    private RelativeLayout mBtnClose;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {
            Log.d(TAG, "Galvano.getStaticContext() is null");
            finish();
            return;
        }

        setContentView(JR.layout("joyple_customer_service"));
        setRequestedOrientation(JoypleGameInfoManager.GetInstance().getHelpdeskWebviewOrientation().getAndroidScreenValue());

        TextView txtTitle = (TextView) findViewById(JR.id("joyple_customer_service_title_text"));
        txtTitle.setText(LanguageDataAdapter.GetInstance().getLocalizeString("ui_see_more_game_customer_support"));

        mBtnClose = (RelativeLayout) findViewById(JR.id("joyple_customer_service_close_btn"));
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        mWebView = (WebView) findViewById(JR.id("joyple_customer_service_webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Links inside the help desk stay in this view.
        mWebView.setWebViewClient(new WebViewClient());

        String url = getHelpdeskUrl();
        JoypleLogger.d(TAG + "helpdesk url : %s", url);
        mWebView.loadUrl(url);
    }

    private String getHelpdeskUrl() {
        Uri.Builder builder = Uri.parse(JoypleServer.getInstance().getCommonServerUrl() + HELPDESK_URI).buildUpon();
        Bundle extras = getIntent().getExtras();
        for (String key : PARAM_KEYS) {
            String value = extras == null ? null : extras.getString(key);
            builder.appendQueryParameter(key, value == null ? "" : value);
        }
        return builder.build().toString();
    }

    private void close() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back walks the help desk's own pages first, then closes.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        close();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
