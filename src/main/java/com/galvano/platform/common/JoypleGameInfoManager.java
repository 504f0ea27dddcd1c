/*
 * Holds process-wide settings for one game: the values passed to initialize, settings fetched from
 * the server, and flags that callers set through setters. A single lazily created instance is
 * reached through GetInstance. initialize must run first, because the network calls read the game
 * code, client secret and language it stores, and the ad-id upload uses the context it captures.
 * requestCrytInfo caches the key info that requestKeyInfo fetches, and requestKeyInfo also copies
 * several server flags into fields. settingGoogleAdid chains the ad-id lookup, that key fetch and
 * an upload, and skips the upload when the hashed ad id and user key match what was last stored.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoyplePairResult;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.internal.GoogleAdvertisingInfoAsyncTask;
import com.galvano.platform.common.internal.JoypleAppStatus;
import com.galvano.platform.common.internal.eJoypleScreenOrientation;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.user.JoypleGameCharacter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JoypleGameInfoManager 
{
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleGameInfoManager.class);
	
	/**
	 * Static, so lifecycle callbacks are registered on the Application at most once per process,
	 * even when initialize runs again with another activity.
	 */
	private static AtomicBoolean REGISTER_ACTIVITY_LIFECYCLED = new AtomicBoolean(false);
	private JoypleAppStatus mAppStatus = null;
	/**
	 * INSTANCE is built on the first GetInstance call, and JVM class initialization makes that
	 * creation thread-safe without locking.
	 */
	private static final class GameInfoManagerHolder
	{
		public static final JoypleGameInfoManager INSTANCE = new JoypleGameInfoManager();
	}
	
	public static JoypleGameInfoManager GetInstance(){
		return GameInfoManagerHolder.INSTANCE;
	}
	
	/**
	 * Key info from the server. It is null until requestKeyInfo succeeds, and each initialize
	 * resets it to null so the next requestCrytInfo fetches it again.
	 */
	private CryptoInfo mCryptoInfo;
	/**
	 * Stays -1 until initialize sets it; requestCommunityUrl sends whatever value is here.
	 */
	private int mGameCode = -1;
	private String mClientSecret = "";
	private Market mMarket;
	private String mGameVer = "";
	private String mGoogleAdid = "";
	/**
	 * Defaults to true, so getGoogleAdid returns the stored id until the advertising-info task
	 * reports otherwise.
	 */
	private boolean mGoogleAdidTrackingEnabled = true;
	
	/**
	 * Volatile because it is written on the calling thread and read from asynchronous callbacks.
	 */
	private volatile Context mMainContext;
	private String mJoypleLanguage = "";
	private boolean mbEnableVTC = false;
	private boolean mbUseMaintenanceJoyplePopUpUI = false;
	private boolean mbUseGameMaintenaceService = false;
	private boolean mbUseAccountLinkUIByDuplicate = true;
	private boolean mbEnableDuplicate = false;
	private boolean mbEnableNewPolicyUI = false;
	private boolean mbActiveGuestTypeInLoginUI = false;
	private String mCountryCode = "";
	
	private eJoypleScreenOrientation mWebviewOrientation = eJoypleScreenOrientation.AUTO;
	private eJoypleScreenOrientation mHelpdeskWebviewOrientation = eJoypleScreenOrientation.AUTO;
	
	private boolean mbIsChinaBuild = false;
	private boolean mbEnableChineseRelaNameDuplicate = true;
	private boolean mbIgnoreEula = false;
	private String mKakaoPlayerId = "";
	private boolean mbOneStoreIapRelease = true;
	private JoypleGameCharacter mCurGameCharacterInfo = null;
	
	/**
	 * Stores the game identity and captures the context. The device language is used only when no
	 * language was set earlier through setJoypleLanguage. The app's versionName becomes an empty
	 * string if the package lookup fails.
	 */
	void initialize(Activity activity, String clientSecret, int gameCode, Market market)
	{
		mGameCode = gameCode;
		mClientSecret = clientSecret;
		mMarket = market;
		mCryptoInfo = null;
		
		initializeContext(activity);
	
		if(TextUtils.isEmpty(mJoypleLanguage) == true){
			mJoypleLanguage = DeviceUtilsManager.getDeviceLanguage(activity);
		}

		// compareAndSet flips the flag once, so later calls skip this block and mAppStatus keeps
		// tracking the application of the first activity.
		if(REGISTER_ACTIVITY_LIFECYCLED.compareAndSet(false, true) == true){
			mAppStatus = new JoypleAppStatus(activity);
			activity.getApplication().registerActivityLifecycleCallbacks(mAppStatus);
		}
		
		try {
			mGameVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mGameVer = "";
		}
	}
	
	/**
	 * Only the first non-null context is kept, and later calls leave mMainContext unchanged. The
	 * application context is preferred because it is not tied to one activity's lifetime; the
	 * passed context is the fallback when it is null.
	 */
	private void initializeContext(Context context)
	{
		JoypleLogger.d(TAG + "applicationContext start");

		if(context != null && mMainContext == null){
			final Context appContext = context.getApplicationContext();
			
			if(appContext != null){
				JoypleLogger.d(TAG + "applicationContext not null");
			} else {
				JoypleLogger.d(TAG + "applicationContext is null");
			}
			
			mMainContext = (appContext != null) ? appContext : context;			
		}
	}

	/**
	 * Returns false before the first initialize, since mAppStatus is only created there.
	 */
	public boolean isForeground()
	{
		if(mAppStatus == null){
			JoypleLogger.d(TAG + "AppStatus is null");
			return false;
		}
		return mAppStatus.isForeground();
	}

	/**
	 * POSTs the client secret to the key endpoint. On success it updates the UI and maintenance
	 * flags, the webview orientations and the log level from the response, then builds and caches
	 * a new CryptoInfo before reporting it. On failure only the error is passed on and no field
	 * changes.
	 */
	private void requestKeyInfo(final IJoypleResultCallback<CryptoInfo> callback)
	{
		JoypleLogger.d(TAG + "Request to requestKeyInfo");
		final String requestPath = JoypleServer.getInstance().getCommonServerUrl() + "/key/info";
		final AbstractRequest.Builder builder = new AbstractRequest.Builder(requestPath)
				.method(HttpMethod.POST)
				.addParameters("c", mClientSecret);
		final JSONRequestRunner requestRunner = new JSONRequestRunner(builder);
		requestRunner.call(new JoypleServerResponseHandler(TAG + "requestKeyInfo", new IJoypleResultCallback<JSONObject>() {
			
			@Override
			public void onResult(JoypleResult<JSONObject> result) 
			{
				if(!result.isSuccess()){
					if(callback != null){callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));}
					return;
				}
				
				final JSONObject json = result.getContent();
				// Both flags read the same key. A value of 1 gives popup true and service true,
				// and 2 gives both false. Any other value, including a missing key (optInt returns
				// 0), gives popup false and service true.
				mbUseMaintenanceJoyplePopUpUI = json.optInt("joyple_notice_ui") == 1;
				mbUseGameMaintenaceService = json.optInt("joyple_notice_ui") != 2;
				// The default of 1 keeps the account-link UI enabled when the key is absent, while
				// the duplicate flag below defaults to off.
				mbUseAccountLinkUIByDuplicate = json.optInt("sdk_ui_account_link_flag", 1) == 1;
				mbEnableDuplicate = json.optInt("sdk_account_link_enable_duplicate_flag") == 1; 
				mWebviewOrientation = eJoypleScreenOrientation.FindByJoypleScreenValue(json.optInt("webview_rotation"));
				mHelpdeskWebviewOrientation = eJoypleScreenOrientation.FindByJoypleScreenValue(json.optInt("helpdesk_webview_rotation"));
				// The log level defaults to 1 when the response omits it.
				JoypleLogManager.GetInstance().startWithLogLevel(json.optInt("aos_log_level", 1));
				mCryptoInfo = new CryptoInfo(json.optInt("t"), 
						json.optString("k"), 
						json.optString("i"));
				if(callback != null){callback.onResult(JoypleResult.GetSuccessResult(mCryptoInfo));}
			}

			
		}));
	}
	
	/**
	 * GETs the community URL for the current game code and language. A successful response without
	 * a url field yields an empty string from optString.
	 */
	public void requestCommunityUrl(final IJoypleResultCallback<String> callback)
	{
		final String requestPath = JoypleServer.getInstance().getCommonServerUrl() + "/community/url";
		final AbstractRequest.Builder builder = new AbstractRequest.Builder(requestPath)
				.method(HttpMethod.GET)
				.addParameters("gcode", mGameCode)
				.addParameters("lan", mJoypleLanguage);
		final JSONRequestRunner requestRunner = new JSONRequestRunner(builder);
		requestRunner.call(new JoypleServerResponseHandler(TAG + "getCommunityUrl", new IJoypleResultCallback<JSONObject>() {
			
			@Override
			public void onResult(JoypleResult<JSONObject> result) 
			{
				if(!result.isSuccess()){
					if(callback != null){callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));}
					return;
				}
				
				String url = result.getContent().optString("url");
				if(callback != null){callback.onResult(JoypleResult.GetSuccessResult(url));}
			}
		}));
	}

	public String getClientSecret()
	{
		return mClientSecret;
	}
	
	public int getGameCode()
	{
		return mGameCode;
	}
	
	public String getGameVer()
	{
		return mGameVer;
	}
	
	/**
	 * Returns an empty string whenever the last advertising-info result said tracking is off,
	 * whatever id is stored.
	 */
	public String getGoogleAdid()
	{
		if(mGoogleAdidTrackingEnabled == false) {
			return "";
		}
		return mGoogleAdid;
	}
	
	public eJoypleScreenOrientation getHelpdeskWebviewOrientation() 
	{
		return mHelpdeskWebviewOrientation;
	}
	
	public String getJoypleLanguage()
	{
		return mJoypleLanguage;
	}
	
	public String getKakaoPlayerId()
	{
		return mKakaoPlayerId;
	}
	
	public JoypleGameCharacter getCurGameCharacterInfo()
	{
		return mCurGameCharacterInfo;
	}

	public Context getMainContext()
	{
		return mMainContext;
	}

	public Market getMarket()
	{
		return mMarket;
	}

	public boolean getVTCEnabled()
	{
		return mbEnableVTC;
	}

	public eJoypleScreenOrientation getWebviewOrientation()
	{
		return mWebviewOrientation;
	}

	public boolean isActiveGuestTypeInLoginUI()
	{
		return mbActiveGuestTypeInLoginUI;
	}

	public boolean isChinaBuild()
	{
		return mbIsChinaBuild;
	}

	public boolean isEnableChineseRelaNameDuplicate()
	{
		return mbEnableChineseRelaNameDuplicate;
	}

	public boolean isEnableDuplicate()
	{
		return mbEnableDuplicate;
	}

	public boolean isEnableNewPolicyUi()
	{
		return mbEnableNewPolicyUI;
	}

	public boolean isIgnoreEula()
	{
		return mbIgnoreEula;
	}

	/**
	 * True when the device MCC is "450". Otherwise it compares the country code from
	 * setCountryCode or settingCountryCode with "kr", ignoring case, so it is false while that
	 * code is still empty.
	 */
	public boolean isKorea()
	{
		if(DeviceUtilsManager.GetInstance().getMcc().equals("450")){
			return true;
		}
		
		return this.mCountryCode.toLowerCase().equals("kr");
	}

	public boolean isOneStoreIapRelease()
	{
		return mbOneStoreIapRelease;
	}

	/**
	 * False when no branch URL is set; otherwise true only if the URL contains "joyple-qa".
	 */
	public boolean isQAServer()
	{
		String url = JoypleServer.getInstance().getBranchUrl();
		if(ObjectUtils.isEmpty(url)){
			return false;
		}
		
		return url.contains("joyple-qa");
	}

	public boolean isUIAccountLinkByDuplicate()
	{
		return mbUseAccountLinkUIByDuplicate;
	}

	public boolean isUseGameMaintenaceService()
	{
		return mbUseGameMaintenaceService;
	}
	
	public boolean isUseMaintenanceJoyplePopUpUi()
	{
		return mbUseMaintenanceJoyplePopUpUI;
	}
	
	/**
	 * Serves the cached key without a network call while it reports itself valid. Otherwise it
	 * asks the server, which also refreshes the server-driven flags. The callback may be null.
	 */
	public void requestCrytInfo(final IJoypleResultCallback<CryptoInfo> callback)
	{
		if(mCryptoInfo != null && mCryptoInfo.isValidCrypto()){
			if(callback != null){
				callback.onResult(JoypleResult.GetSuccessResult(mCryptoInfo));
			}
			return;
		}
		
		requestKeyInfo(callback);
	}

	public void setActiveGuestTypeInLoginUI(boolean bIsActive)
	{
		mbActiveGuestTypeInLoginUI = bIsActive;
	}

	public void setChinaBuild(boolean bIsChinaBuild)
	{
		mbIsChinaBuild = bIsChinaBuild;
	}

	public void setCountryCode(String countryCode)
	{
		mCountryCode = countryCode;
	}

	public void setCurGameCharacterInfo(JoypleGameCharacter gameCharacter)
	{
		mCurGameCharacterInfo = gameCharacter;
	}

	public void setIgnoreEula(boolean bIgnoreEula)
	{
		mbIgnoreEula = bIgnoreEula;
	}

	public void setJoypleLanguage(String joypleLanguage)
	{
		mJoypleLanguage = joypleLanguage;
	}

	public void setKakaoPlayerId(String kakaoPlayerId)
	{
		mKakaoPlayerId = kakaoPlayerId;
	}

	public void setNewPolicyUi(boolean bIsNewPolicyUi)
	{
		mbEnableNewPolicyUI = bIsNewPolicyUi;
	}

	public void setOneStoreIapRelease(boolean mbOneStoreIapRelease)
	{
		this.mbOneStoreIapRelease = mbOneStoreIapRelease;
	}

	public void setUseChineseRealNameDuplicate(boolean bIsDuplicate)
	{
		mbEnableChineseRelaNameDuplicate = bIsDuplicate;
	}

	public void setVTCEnabled(boolean enabled)
	{
		this.mbEnableVTC = enabled;
	}

	/**
	 * Does nothing once a country code is present. The lookup is asynchronous and a failure leaves
	 * the field empty, so a later call tries again.
	 */
	public void settingCountryCode()
	{
		if(!ObjectUtils.isEmpty(mCountryCode)) {
			return;
		}

		JoypleCommonImpl.GetInstance().requestCountryCode(new IJoypleResultCallback<String>() {

			@Override
			public void onResult(JoypleResult<String> result)
			{
				if(result.isSuccess()) {
					mCountryCode = result.getContent();
				}
			}
		});
	}

	/**
	 * Requires a non-empty user key. The Class.forName probe returns early when the Google
	 * advertising-id client is not on the classpath, so the task never starts without it.
	 */
	public void settingGoogleAdid(final String userKey)
	{
		if(ObjectUtils.isEmpty(userKey)) {
			JoypleLogger.d(TAG + "UserKey is empty!!!");
			return;
		}

		try {
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		} catch (ClassNotFoundException e) {
			JoypleLogger.d(TAG + "get google AdvertisingId failed");
			return;
		}

		GoogleAdvertisingInfoAsyncTask asyncTask = new GoogleAdvertisingInfoAsyncTask();
		asyncTask.SetCallback(new IJoypleResultCallback<JoyplePairResult<String, Boolean>>() {
			@Override
			public void onResult(JoypleResult<JoyplePairResult<String, Boolean>> adIdResult)
			{
				if(!adIdResult.isSuccess()) {
					JoypleLogger.d(TAG + "GoogleAdvertisingInfoAsyncTask failed");
					return;
				}

				// Both values are stored before the checks below, so getGoogleAdid reflects this
				// result even when the upload is skipped.
				mGoogleAdid = adIdResult.getContent().GetFirst();
				mGoogleAdidTrackingEnabled = adIdResult.getContent().GetSecond();

				JoypleLogger.d(TAG + "Google Adid : %s, GoogleAdidTrackingEnabled : %s", mGoogleAdid, mGoogleAdidTrackingEnabled);
				// The upload needs both an ad id and a device id, and either one missing stops
				// here.
				if(ObjectUtils.isEmpty(mGoogleAdid) || ObjectUtils.isEmpty(DeviceUtilsManager.getJoypleDeviceId(mMainContext))){
					JoypleLogger.d(TAG + "Google Adid or androidId is empty!!");
					return;
				}

				// 광고 추적에 동의하지 않은 경우 ad-id를 비워서 보낸다.
				if(mGoogleAdidTrackingEnabled == false) {
					mGoogleAdid = "";
				}

				// Hashes are taken after the id may have been blanked, so a change in tracking
				// consent changes hashAdid and forces a new upload even for the same id.
				String hashAdid = CodecUtils.Sha256hash(mGoogleAdid);
				String preferenceAdid = JoypleSharedPreferenceManager.getHashAdvertisingId(mMainContext);

				String hashUserKey = CodecUtils.Sha256hash(userKey);
				String preferenceUserKey = JoypleSharedPreferenceManager.getHashUserkey(mMainContext);

				// The hashed ad id and user key match the last successful upload, so there is
				// nothing to send.
				if(hashAdid.equals(preferenceAdid) && hashUserKey.equals(preferenceUserKey)){
					JoypleLogger.d(TAG + "preferenceAdid && preferenceUserKey && preferenceGoogleAdidTrackingEnabled equal!!");
					return;
				}

				// The key may come from the cache or a fresh server call, and either way the
				// encryption below uses the CryptoInfo delivered in the result.
				requestCrytInfo(new IJoypleResultCallback<CryptoInfo>() {
					@Override
					public void onResult(JoypleResult<CryptoInfo> result) 
					{
						// Exceptions from encryption or from building the request are caught and
						// only printed, which leaves the stored hashes untouched.
						try {
							if(!result.isSuccess()){
								JoypleLogger.d(TAG + "RequestCrytInfo is failed");
								return;
							}

							String encryptedUserKey = CryptoUtil.AesEncryptWithCryptoInfo(userKey, result.getContent());
							String encryptedUdid = CryptoUtil.AesEncryptWithCryptoInfo(DeviceUtilsManager.getJoypleDeviceId(mMainContext), result.getContent());
							// With tracking off, the adid parameter is sent empty and adid_state
							// is 0.
							String encryptedAdid = (mGoogleAdidTrackingEnabled) ?
									CryptoUtil.AesEncryptWithCryptoInfo(mGoogleAdid, result.getContent()) : "";

							final JoypleAppRequest advertisingId = new JoypleAppRequest(JoypleAccountAPI.ADVERTISINGID_COLLECT_URI);
							advertisingId.addParameter("c", JoypleGameInfoManager.GetInstance().getClientSecret());
							advertisingId.addParameter("userkey", encryptedUserKey);
							advertisingId.addParameter("udid", encryptedUdid);
							advertisingId.addParameter("adid", encryptedAdid);
							advertisingId.addParameter("adid_state", mGoogleAdidTrackingEnabled ? 1 : 0);

							// Stored hashes change only in onComplete. After an error they stay as
							// before, so the next call with the same pair retries the upload.
							advertisingId.post(new JoypleAppResponse()
							{
								@Override
								public void onComplete(JSONObject jsonData, Response response)
								{
									JoypleLogger.i(TAG + "collectAdvertisingId onComplete called");
									JoypleSharedPreferenceManager.setHashAdvertisingId(mMainContext, hashAdid);
									JoypleSharedPreferenceManager.setHashUserkey(mMainContext, hashUserKey);
								}

								@Override
								public void onError(Response response)
								{
									JoypleAPIError apiError = response.getAPIError();
									if (apiError == null)
									{
										// Falls back to a bad-request template when the response
										// carries no API error, so the log line always has a code
										// and type.
										apiError = JoypleException.getApiErrorTemplateJoypleObject(JoypleExceptionType.BAD_REQUEST);
									}
									int errorCode = apiError.getErrorCode();
									String errorMessage = apiError.getErrorType();
									JoypleLogger.i(TAG + "collectAdvertisingId, errorCode:%d, errorMessage:%s"
											, errorCode, errorMessage);
								}
							});
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		});
		// Starts the lookup with the captured context, and everything above runs only when its
		// callback fires.
		asyncTask.execute(mMainContext);
	}
}
