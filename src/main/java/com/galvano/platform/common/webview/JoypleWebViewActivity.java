/*
 * Shows one web page in a full-screen WebView, set up from intent extras: the URL, an optional
 * title, a loading-bar flag, an APPLE-login flag and a web-market flag. onCreate inflates the
 * layout and hands off to init. init picks the top bar, wires the close and back controls, and
 * installs a web client whose callbacks drive the loading dialog, a 5-second fallback timer, the
 * back button and the not-found layout. It then loads the URL by GET or POST, depending on the
 * flags. Pages answer through a JavaScript bridge whose calls are posted to the main-thread
 * handler; most of these set a result for the caller and finish the activity.
 */
package com.galvano.platform.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class JoypleWebViewActivity extends FragmentActivity {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleWebViewActivity.class);

	
	/**
	 * One dialog instance at a time; it is replaced by a new one when shown again after being
	 * dismissed, and it is shared by both the plain and the web-market progress paths.
	 */
	private JoypleLoadingManager.JoypleLoadingDialog mJoypleLoadingDialog;
	
	// 기본 Activity Layout
	private RelativeLayout mLayoutTop;
	private RelativeLayout mLayoutNotFound;
	private RelativeLayout mLayoutTopNavigation;
	
	private TextView mTxtTitle;
	
	// 각 뷰의 닫기, 백 버튼
	private RelativeLayout mBtnBack;
	private RelativeLayout mBtnClose;
	private RelativeLayout mBtnNavigationClose;
	
	private WebView mJoypleWebView;
	
	
	private String mUrl = "";		// 링크 URL
	private String mTitle;			// 공지 타이틀
	/**
	 * Becomes true once the first page finishes or fails. After that, page starts no longer show
	 * progress or start the timer, and finishes no longer hide them.
	 */
	private boolean mbViewOpened = false;
	/**
	 * Starts true only when the intent has no extras; with an extras bundle it is false unless the
	 * key is set.
	 */
	private boolean mbEnableLoadingBar;

	private View mDecorView;
	private int mUiOption;
	
	/**
	 * One-shot fallback timer. startTimeTask returns early while this is non-null, so at most one
	 * is ever scheduled.
	 */
	private Timer mTimer;

	/**
	 * Selects the POST login flow, registers the bridge under a different JavaScript name, and
	 * makes HTTP errors leave the page visible.
	 */
	boolean mbAppleLogin = false;
	/**
	 * Created on the thread that builds the activity. Bridge methods are called off the main
	 * thread, so they post their work here before touching views.
	 */
	Handler mWebViewHandler = new Handler();

	//PG Web 전용 variable
	boolean mbWebMarket = false;
	  
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Closes before any layout is inflated, so every view field stays null. onDestroy copes
		// with this through its null checks.
		if (JoypleGameInfoManager.GetInstance().getMainContext() == null) {
			Log.d(TAG, "Galvano.getStaticContext() is null");
			finish();
			return;
		}
		
		mDecorView = getWindow().getDecorView();
		// Keeps the flags from before hiding, so onWindowFocusChanged can reapply the same base
		// value each time focus returns.
		mUiOption = getWindow().getDecorView().getSystemUiVisibility();
		JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		
		
		setContentView(JR.layout("joyple_notice_webview"));

        // On API 26 the orientation follows the sensor; every other level uses the orientation
        // configured for web views.
        if(Build.VERSION.SDK_INT == 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(JoypleGameInfoManager.GetInstance().getWebviewOrientation().getAndroidScreenValue());
        }

		// View 정보 초기화
        // ---------------------------------
        mLayoutTopNavigation = (RelativeLayout) findViewById(JR.id("joyple_webview_topbar_navigation_layout"));
		mLayoutTop = (RelativeLayout) findViewById(JR.id("joyple_webview_topbar_layout"));
		mLayoutNotFound = (RelativeLayout) findViewById(JR.id("joyple_webview_not_found"));
        
        mTxtTitle = (TextView) findViewById(JR.id("joyple_webview_topbar_navigation_title"));
        
        mBtnNavigationClose = (RelativeLayout) findViewById(JR.id("joyple_webview_topbar_navigation_close_btn"));
        mBtnBack = (RelativeLayout) findViewById(JR.id("webview_back_iv"));
        mBtnClose = (RelativeLayout) findViewById(JR.id("webview_close_iv"));
        
        mJoypleWebView = (WebView) findViewById(JR.id("joyple_webview_content"));
     
        // Must come after all the findViewById calls, because init dereferences these views
        // without checks.
        init();
	}
	
	private void init() {
		mbEnableLoadingBar = true;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mUrl = bundle.getString("joyple_webview_url", "");
			mTitle = bundle.getString("joyple_webview_title", "");
			// Because this lookup defaults to false, a caller that passes any extras must set this
			// flag explicitly to get the loading bar.
			mbEnableLoadingBar = bundle.getBoolean("joyple_webview_enable_loading_bar", false);
			mbAppleLogin = bundle.getBoolean("joyple_webview_apple_login", false);

			JoypleLogger.d(TAG + "isAppleLogin : " + mbAppleLogin);

			//WebMarket일 경우 사용하는 플래그 값
			mbWebMarket = bundle.getBoolean("is_web_market", false);
		}
		mLayoutTop.setVisibility(View.GONE);
		mBtnBack.setVisibility(View.GONE);
		
		// With a title, the navigation bar shows it. Without a title and with the loading bar off,
		// the back-only bar appears now. Without a title and with the loading bar on, that bar
		// appears later, in the hide-progress methods.
		if (TextUtils.isEmpty(mTitle)) {
			mLayoutTopNavigation.setVisibility(View.GONE);
			
			// 전달받은 타이틀이 없고, 로딩바가 끄지 있는 경우 기존의 상단 탭 열기(상단에 '뒤로가기' 버튼만 표시)
			if(!mbEnableLoadingBar)
				mLayoutTop.setVisibility(View.VISIBLE);
		}
		else {
			mLayoutTopNavigation.setVisibility(View.VISIBLE);
			mTxtTitle.setText(mTitle);
		}
		
		// Moves back through WebView history; onPageFinished shows this button only when there is
		// history to go back to.
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mJoypleWebView.goBack();
			}
		});
		
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != mJoypleWebView)
					mJoypleWebView.stopLoading();
				
				doWebviewClose();
			}
		});
		
		mBtnNavigationClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(null != mJoypleWebView)
					mJoypleWebView.stopLoading();
				
				doWebviewClose();
			}
		});
		
		mJoypleWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The hardware back key closes the whole activity instead of going back in history. It
		// acts only on key-up, and all other keys return false so the WebView still handles them.
		mJoypleWebView.setOnKeyListener(new View.OnKeyListener() {
           @Override
           public boolean onKey(View v, int keyCode, KeyEvent event) {
               if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            	   if (null != mJoypleWebView)
            		   mJoypleWebView.stopLoading();
            	   
            	   doWebviewClose();
                   return true;
               }
               return false;  
           }   
        });
		
        // JavaScript is required for the bridge objects added below. Mixed content is blocked on
        // Lollipop and above, where that setting exists.
        WebSettings webSettings = mJoypleWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

        mJoypleWebView.setWebViewClient(new JoypleWebClient(this, // <- 웹뷰 클라이언트 설정 (로딩)
                new JoypleWebClient.WebEventListener() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
						JoypleLogger.d(TAG + "setWebViewClient onPageFinished(), url : " + url);

                        // Only the first completed load dismisses the progress dialog and cancels
                        // the timer.
                        if (!mbViewOpened) {
                            hideProgress();
                            stopTimeTask();

                            mbViewOpened = true;
                        }
						
						if (mJoypleWebView == null)
							return;
						
						// The back button reflects history after every page. In web-market mode it
						// stays hidden even when history exists.
						if (mJoypleWebView.canGoBack()) {
							if (!mbWebMarket)
								mBtnBack.setVisibility(View.VISIBLE);
						}
						else {
							mBtnBack.setVisibility(View.GONE);
						}
                    }
                    
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						JoypleLogger.d(TAG + "setWebViewClient onPageStarted() ");

						Log.d("onPageStarted URL : ", url);
						
						// Progress and the timer start only for loads before the first page has
						// opened.
						if (!mbViewOpened) {
							showProgress();
							startTimeTask();
						}
					}
                    
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						
						JoypleLogger.d(TAG + "onReceivedError, errorCode : %d, errorMsg : %s, url : %s", errorCode, description, failingUrl);

                        // Also hides the web-market dialog, which is shown before postUrl rather
                        // than from onPageStarted.
                        if (!mbViewOpened) {
                            hideProgress();
                            hideProgressWithWebMarket();
                            stopTimeTask();
                            mbViewOpened = true;
                        }
						
						if (!mUrl.equals(failingUrl)) {
							// 다른 URL 이라면 Webview Not Found 활성화 안시킴
							return;
						}
						
						if (mJoypleWebView != null)
							mJoypleWebView.setVisibility(View.GONE);
						
						if (mLayoutNotFound != null) 
							mLayoutNotFound.setVisibility(View.VISIBLE);
						
						if (mLayoutTop != null)
							mLayoutTop.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
						JoypleLogger.d(TAG + "setWebViewClient onReceivedHttpError");
						
						if (!mbViewOpened) {
							hideProgress();
                            hideProgressWithWebMarket();
							stopTimeTask();
							mbViewOpened = true;
						}

						// In the APPLE-login flow, HTTP errors never replace the page.
						if (mbAppleLogin) {
							return;
						}
						
						if (!mUrl.equals(request.getUrl().toString())) {
							// 다른 URL 이라면 Webview Not Found 활성화 안시킴
							return;
						}
						
						JoypleLogger.d(TAG + "Webview Http Error : %d, url : %s", errorResponse.getStatusCode(), request.getUrl().toString());
						// Only 404 and 500 on the main URL swap in the not-found layout; a 403 on
						// the same URL leaves the WebView as it is.
						if (errorResponse.getStatusCode() == 404 || errorResponse.getStatusCode() == 500) {
							if (mJoypleWebView != null)
								mJoypleWebView.setVisibility(View.GONE);
							
							if (mLayoutNotFound != null) 
								mLayoutNotFound.setVisibility(View.VISIBLE);
							
							if (mLayoutTop != null)
								mLayoutTop.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {		
						// This overload only logs; the not-found handling lives in the other
						// onReceivedError and in onReceivedHttpError.
						JoypleLogger.d(TAG + "onReceivedError2, errorCode : " + error.getErrorCode() + ", msg : " + error.getDescription());
					}					
				}));
        
        
        mJoypleWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			// Opens a chooser limited to images. The result comes back through
			// ActivityResultHelper under request code 15003, and returning true tells the WebView
			// to wait for the callback.
			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> fileUploadMessageWithLollipop,
											 FileChooserParams fileChooserParams) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				ActivityResultHelper.startActivityForResult(JoypleWebViewActivity.this, 15003,
						Intent.createChooser(intent, "Galvano"), new ActivityResultHelper.ActivityResultListener() {

							@Override
							public void onActivityResult(int resultCode, Intent intent) {
								startFileUpload(resultCode, intent, null, fileUploadMessageWithLollipop);
							}
						});

				return true;
			}

			// The single-Uri overloads all funnel into the one-argument version, which starts the
			// same image chooser as onShowFileChooser.
			public void openFileChooser(final ValueCallback<Uri> fileUploadMessage, String acceptType, String capture) {
				openFileChooser(fileUploadMessage);
			}
            
			public void openFileChooser(final ValueCallback<Uri> fileUploadMessage, String acceptType) {
				openFileChooser(fileUploadMessage);
			}
            
			public void openFileChooser(final ValueCallback<Uri> fileUploadMessage) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");

				ActivityResultHelper.startActivityForResult(JoypleWebViewActivity.this, 15003,
						Intent.createChooser(intent, "Galvano"), new ActivityResultHelper.ActivityResultListener() {

							@Override
							public void onActivityResult(int resultCode, Intent intent) {
								startFileUpload(resultCode, intent, fileUploadMessage, null);
							}
						});
			}

		});
        
        
        // Shows the not-found layout but does not return, so the load steps below still run with
        // the same URL.
        if (!isValidURL(mUrl)) {
        	Log.d(TAG, "url empty or not valid!!");
        	if (mJoypleWebView != null)
				mJoypleWebView.setVisibility(View.GONE);
			
			if (mLayoutNotFound != null) 
				mLayoutNotFound.setVisibility(View.VISIBLE);
        }

        //WebMarket url 오픈을 위해 전달받은 params 데이터 가공
        if(mbWebMarket){
            // Builds a form body of key=value pairs joined by '&'. Values are URL-encoded as
            // UTF-8; keys are used as given, and the trailing '&' is cut off. For example {a:"1
            // 2", b:"x"} gives "a=1+2&b=x", in keySet order. A missing or empty bundle sends an
            // empty body.
            String marketParameter = "";
            try {
                Bundle parmasBundle = bundle.getBundle("parmas");
                if (null != parmasBundle && !parmasBundle.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String key : parmasBundle.keySet()) {
                        sb.append(key).append("=").append(URLEncoder.encode(parmasBundle.getString(key),"UTF-8")).append("&");
                    }
                    marketParameter = sb.substring(0, sb.length() - 1);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // This dialog ignores mbEnableLoadingBar. It is dismissed by the page's
            // webview_loading_close action or by an error callback.
            showProgressWithWebMarket();
            JoypleLogger.d(TAG + "webMarket post Data : " + marketParameter);

            mJoypleWebView.postUrl(mUrl, marketParameter.getBytes());
            mJoypleWebView.addJavascriptInterface(new JoypleAndroidBridge(), "JoypleData");

        }else {
            if(mbAppleLogin){
                String postData = null;
                try {
                    // The body has the form "login_type=<APPLE login type>&client_secret=<encoded
                    // secret>", sent as a POST to mUrl.
                    postData = "login_type=" + URLEncoder.encode(String.valueOf(AuthType.APPLE.getLoginType()), "UTF-8")
                            + "&client_secret=" + URLEncoder.encode(JoypleGameInfoManager.GetInstance().getClientSecret(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mJoypleWebView.postUrl(mUrl, postData.getBytes());
                // The page reports the sign-in outcome by calling setMessage on this name.
                mJoypleWebView.addJavascriptInterface(new JoypleAndroidBridge(), "Signinwithapple");

           }else{
                // Default mode: the bridge is registered before a plain GET of mUrl.
                mJoypleWebView.addJavascriptInterface(new JoypleAndroidBridge(), "JoypleData");
                mJoypleWebView.loadUrl(mUrl);
            }
        }

    }
	
	/**
	 * Does nothing when the loading bar is disabled or a dialog is already showing, and skips
	 * creation while the activity is finishing.
	 */
	private void showProgress() {
		if (!mbEnableLoadingBar)
			return;
			
		if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing())
			return;
		
		if (!isFinishing()) {
			mJoypleLoadingDialog = JoypleLoadingManager.GetInstance().createJoypleLoadingDialog(JoypleWebViewActivity.this, false);
			mJoypleLoadingDialog.show();
		}
	}

    // WebMarket 웹뷰 생성시 로딩바 표시
    private void showProgressWithWebMarket(){
	    if(!mbWebMarket) return;

        if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing())
            return;

        if (!isFinishing()) {
            mJoypleLoadingDialog = JoypleLoadingManager.GetInstance().createJoypleLoadingDialog(JoypleWebViewActivity.this, false);
            mJoypleLoadingDialog.show();
        }
    }

	/**
	 * Runs from the timer's background thread as well as from web client callbacks, so the top-bar
	 * change is posted with runOnUiThread. Exceptions from dismiss are logged, not thrown.
	 */
	private void hideProgress() {
		JoypleLogger.d(TAG + " hideProgress");
		
		if (mJoypleLoadingDialog == null || !mbEnableLoadingBar)
			return;
		
		// Without a title, the back-only top bar is revealed once loading ends.
		if (TextUtils.isEmpty(mTitle)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) 
                    {
                        mLayoutTop.setVisibility(View.VISIBLE);
                    }
				}
			});
		}
		
		try {
			if (mJoypleLoadingDialog.isShowing())
				mJoypleLoadingDialog.dismiss();

		} catch (Exception e) {
			JoypleLogger.d(TAG + "dismiss error : " + e);
		}
	}

    // WebMarket 로딩바 제거 및 버튼 표시
	private void hideProgressWithWebMarket() {
        JoypleLogger.d(TAG + " hideProgress");

        if (mJoypleLoadingDialog == null || !mbWebMarket)
            return;

        if (TextUtils.isEmpty(mTitle)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                    {
                        mLayoutTop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        try {
            if (mJoypleLoadingDialog.isShowing())
                mJoypleLoadingDialog.dismiss();

        } catch (Exception e) {
            JoypleLogger.d(TAG + "dismiss error : " + e);
        }
	}

	/**
	 * Every close path ends here. clearCache(true) also removes disk-cached files before the
	 * activity finishes.
	 */
	private void doWebviewClose() {
		if (mJoypleWebView != null)
			mJoypleWebView.clearCache(true);
		
		finish();
	}
	
	/**
	 * ActivityResultHelper consumes the results it started, such as the file chooser's. Any other
	 * result with code 15019 closes the web view.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data)) {
			return;
		}

        JoypleLogger.d(TAG + "requestCode : " + requestCode);

		if(resultCode == 15019) {
			doWebviewClose();
		}
    }


	/**
	 * The WebView is destroyed and set to null first, so later callbacks hit the null checks. Then
	 * a showing dialog is dismissed and the timer is cancelled.
	 */
	@Override
	protected void onDestroy() {
      JoypleLogger.d(TAG + " destroyWebView");

      if (mJoypleWebView != null) {
          mJoypleWebView.removeAllViews();
          mJoypleWebView.clearHistory();
          mJoypleWebView.clearCache(true);
          mJoypleWebView.destroyDrawingCache();
          mJoypleWebView.destroy();
          mJoypleWebView = null;
      }

	  if (mJoypleLoadingDialog != null && mJoypleLoadingDialog.isShowing()) {
         JoypleLogger.d(TAG + "Dialog destroy");
		  mJoypleLoadingDialog.dismiss();
		  mJoypleLoadingDialog = null;
	  }


	  stopTimeTask();
	  super.onDestroy();
	}
	
	
	/**
	 * If the first page has not finished after 5 seconds, hideProgress runs on the Timer's own
	 * thread.
	 */
	private void startTimeTask(){
		if (!mbEnableLoadingBar)
			return;
		
		if (mTimer != null)
			return;
				
		TimerTask hideLoadingBarTask = new TimerTask() {
            @Override
            public void run() {
            	hideProgress();
            }
        };
        
        mTimer = new Timer();
        mTimer.schedule(hideLoadingBarTask, 5 * 1000); // 5초 후에 로딩 종료하도록 처리
	}
	
	/**
	 * mTimer stays non-null after cancel, so startTimeTask will not schedule another task for this
	 * activity.
	 */
	private void stopTimeTask() {
		if (mTimer != null) {
			JoypleLogger.d(TAG + "stopTimeTask");
			mTimer.cancel();
		}
	}
	
	public boolean isValidURL(String url) {
		URL parsedUrl = null;

		try {
	    	parsedUrl = new URL(url); 
		} catch (MalformedURLException e) {
	    	return false;
		}

		try {
		    parsedUrl.toURI();
		} catch (URISyntaxException e) {
		    return false;
		}

		return true;
	}
	
		
	/**
	 * Exactly one callback is non-null, depending on the caller. A cancel or a missing data intent
	 * delivers null, so the page's pending upload request is still completed.
	 */
	private void startFileUpload(int resultCode, Intent data , ValueCallback<Uri> fileUploadMessage, ValueCallback<Uri[]> fileUploadMessageWithLollipop)
	{	
		if (fileUploadMessage != null) {
			fileUploadMessage.onReceiveValue(((data == null || resultCode != Activity.RESULT_OK) ? null : data.getData()));
		}
		else if(fileUploadMessageWithLollipop != null) {
			fileUploadMessageWithLollipop.onReceiveValue((data == null || data.getDataString() == null || resultCode != Activity.RESULT_OK) ? null : new Uri[]{Uri.parse(data.getDataString())});
		}
	}
	
	/**
	 * Reapplies the soft-home-key hiding, using the flags captured in onCreate, whenever the
	 * window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
		}
	}

	// WebView의 실행 Action 메소드 처리 모음
	private void actionRun(final JoypleWebActionData joypleWebActionData){

		// Bridge calls arrive off the main thread, so the action runs on the handler. A null
		// action type is ignored.
		mWebViewHandler.post(new Runnable() {
			@Override
			public void run() {
				if(null == joypleWebActionData.getActionType())
					return;

				switch (joypleWebActionData.getActionType()){

					//웹뷰 닫기
					case webview_close:{
						doWebviewClose();
					}
					break;

					//웹뷰 로딩 화면 닫기
                    case webview_loading_close: {
                        hideProgressWithWebMarket();
                    }break;

					//Webview log in 후 처리
					case change_auth_type: {
						// A missing auth_type yields -1, and the auth type is then left unchanged.
						int authType = joypleWebActionData.getParam().optInt("auth_type", -1);

						if(authType >= 0){
							Joyple.getInstance().setAuthType(AuthType.valueOf(authType));
						}
					}
					break;

					//결제모듈 post call back용
					case pg_complete: {

						// Result code 1 carries success=true and the payment key; a missing key
						// comes through as an empty string from optString.
						String sPaymentKey = joypleWebActionData.getParam().optString("payment_key");
						Intent pg_intent = new Intent();
						pg_intent.putExtra("success", true);
						pg_intent.putExtra("payment_key", sPaymentKey);
						setResult(1, pg_intent);
						doWebviewClose();
					}
					break;

					case pg_fail:{
						// Missing fields default to 0 and "", but the result is still set and the
						// activity closes.
						int error_code = joypleWebActionData.getParam().optInt("error_code");
						String error_type = joypleWebActionData.getParam().optString("error_type");
						Intent pg_intent = new Intent();
						pg_intent.putExtra("success", false);
						pg_intent.putExtra("error_code", error_code);
						pg_intent.putExtra("error_type",error_type);
						setResult(1, pg_intent);
						doWebviewClose();
					}
					break;

					default:

						break;
				}
			}
		});
	}

	private class JoypleAndroidBridge {

		@JavascriptInterface
		public void joypleResponse(String actionData){
			Log.d(TAG, "Android Bridge : " + actionData);
			actionRun(new JoypleWebActionData(actionData));
		}

		@JavascriptInterface
		public void setMessage(final String appleTokenValue){
			mWebViewHandler.post(new Runnable() {
		 		@Override
		 		public void run() {
		 			if(null == appleTokenValue){
		 				doWebviewClose();
		 				return;
					}

					String[] token = appleTokenValue.split(":");
					if(2 == token.length && !TextUtils.isEmpty(token[0]) && !TextUtils.isEmpty(token[1]))
					{
						Intent passDataToAuthType = new Intent();
						passDataToAuthType.putExtra("Token", appleTokenValue);
						setResult(AuthType.APPLE.getLoginType(), passDataToAuthType);
					}

					doWebviewClose();
				}
			});

		}

	}
}
