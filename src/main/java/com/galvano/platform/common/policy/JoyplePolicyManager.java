/*
 * Talks to the platform's policy endpoints and shows the consent UI that decides whether the user
 * has accepted the required policies. Each network method shows the shared loading indicator
 * before its request and hides it in both the success and the failure branch, then hands a
 * JoypleResult to the caller's callback. showSelectPolicyUI picks one of two consent flows from
 * the game's new-policy-UI flag: an in-activity click-wrap overlay, or a separate policy activity
 * fed by requestPopUpPolicyInfo. Both flows report JOYPLE_POLICY_START, SHOW and END to
 * JoypleStatusManager, and store the agreement flag in shared preferences once the user accepts.
 * updateUserPolicy then sends the accepted list back to the server.
 */
package com.galvano.platform.common.policy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.model.PolicyType;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoyplePolicyManager {

	private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyManager.class);

	private static final String POLICY_HOST = "https://policy.platform.example";
	private static final String MOBILE_TERMS_URI = "/provision";

	/**
	 * Holder idiom: the JVM creates INSTANCE lazily, on the first GetInstance call, and class
	 * initialization makes that creation thread-safe without explicit locking.
	 */
	private static final class JoyplePolicyHolder {
		public static final JoyplePolicyManager INSTANCE = new JoyplePolicyManager();
	}

	public static JoyplePolicyManager GetInstance() {
		return JoyplePolicyHolder.INSTANCE;
	}

	/**
	 * Asks the content server for the user's current policy state with an authorization-type GET;
	 * the whole JSON response is wrapped in JoypleCheckUserPolicyResult on success.
	 */
	public void checkUserPolicy(final Activity activity, final IJoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy");
		request.addParameter("len", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
		// "Y" is sent when the new policy UI is disabled, that is, when the legacy click-wrap flow
		// is active; updateUserPolicy sends the same flag so both calls describe the same UI mode.
		request.addParameter("isClickbar", !JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi() ? "Y" : "N");
		request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
		request.setRequestType(Request.RequestType.AUTHORIZATION);
		JoypleLoadingManager.GetInstance().showProgress(activity);
		request.get(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject response, Response rawResponse) {
				JoypleLoadingManager.GetInstance().hideProgress(activity);
				callback.onResult(JoypleResult.GetSuccessResult(new JoypleCheckUserPolicyResult(response)));
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.GetInstance().hideProgress(activity);
				// Failures are reported with the API error's code and its error type string as the
				// message, not a localized text.
				int errorCode = response.getAPIError().getErrorCode();
				String errorMessage = response.getAPIError().getErrorType();
				callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
			}
		});
	}

	/**
	 * Builds the click-bar terms URL from the game language; for example "jp" maps to host + "/ja"
	 * + "/provision", "ko" gives host + "/provision" with no language segment, and an empty
	 * language falls back to "en", giving host + "/en/provision".
	 */
	public String getClickBarGalvanoPolicy() {
		String language = JoypleGameInfoManager.GetInstance().getJoypleLanguage();
		if (TextUtils.isEmpty(language)) {
			language = "en";
		}
		String url = "";
		if (language.equals("ko")) {
			url = POLICY_HOST + MOBILE_TERMS_URI;
		} else {
			switch (language) {
				case "jp":
					url = POLICY_HOST + "/ja";
					break;
				case "cs":
					url = POLICY_HOST + "/zh";
					break;
				case "ct":
					url = POLICY_HOST + "/zt";
					break;
				// Any language not remapped above is used verbatim as the path segment, so "fr"
				// yields host + "/fr/provision".
				default:
					url = POLICY_HOST + "/" + language;
					break;
			}
			url += MOBILE_TERMS_URI;
		}
		return url;
	}

	/**
	 * Unlike requestPopUpPolicyInfo, the language comes from the caller, and the server's JSON
	 * result, success or failure, is forwarded unchanged once the progress indicator is hidden.
	 */
	public void requestClickBarPolicyInfo(final Activity activity, String language, final IJoypleResultCallback<JSONObject> callback) {
		String clickbarPolicyUrl = JoypleServer.getInstance().getCommonServerUrl() + "/policy/info";
		AbstractRequest.Builder builder = new AbstractRequest.Builder(clickbarPolicyUrl).method(HttpMethod.GET)
				.addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
				.addParameters("lan", language)
				.addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());
		JoypleLoadingManager.GetInstance().showProgress(activity);
		JSONRequestRunner client = new JSONRequestRunner(builder);
		client.call(new JoypleServerResponseHandler(TAG + "requestClickBarPolicyInfo", new IJoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				JoypleLoadingManager.GetInstance().hideProgress(activity);
				callback.onResult(result);
			}
		}));
	}

	/**
	 * Fetches the policies to present in the new policy UI and converts each element of the
	 * response's "info" array into a JoyplePolicyInfo, keeping the server's order.
	 */
	public void requestPopUpPolicyInfo(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
		String policyPupupUrl = JoypleServer.getInstance().getCommonServerUrl() + "/v2/policy/info";
		AbstractRequest.Builder builder = new AbstractRequest.Builder(policyPupupUrl).method(HttpMethod.GET)
				.addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())// Game Code
				.addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage())
				.addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());
		JoypleLoadingManager.GetInstance().showProgress(activity);
		JSONRequestRunner client = new JSONRequestRunner(builder);
		client.call(new JoypleServerResponseHandler(TAG + "requestJoyplePolicyInfo", new IJoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				JoypleLoadingManager.GetInstance().hideProgress(activity);
				// Failure keeps the server's code and message but retypes the result for the list
				// callback.
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
					return;
				}

				List<JoyplePolicyInfo> joyplePolicyInfoList = new ArrayList<>();
				JSONObject content = result.getContent();
				JSONArray infoArray = content.optJSONArray("info");
				// An empty "info" array produces an empty list, still reported as success.
				for (int i = 0; i < infoArray.length(); ++i) {
					joyplePolicyInfoList.add(new JoyplePolicyInfo(infoArray.optJSONObject(i)));
				}
				callback.onResult(JoypleResult.GetSuccessResult(joyplePolicyInfoList));
			}
		}));
	}

	/**
	 * Legacy consent flow; when the EULA is already accepted it ends immediately with an empty
	 * success list, so callers must treat an empty list as "nothing to agree to".
	 */
	public void showClickWrap(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
		JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
		if (Joyple.getInstance().isAllowedEULA()) {
			JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
			callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<JoyplePolicyInfo>()));
			return;
		}
		JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
		// View changes must happen on the UI thread, and the caller may be on another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				final RelativeLayout dimLayout = new RelativeLayout(activity);
				dimLayout.setBackgroundResource(JR.color("Black"));
				dimLayout.setAlpha(0.65f);
				// Returning true consumes every touch, so the game screen under the dimmed layer
				// cannot be used while the agreement is pending.
				dimLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

				activity.addContentView(dimLayout, params);

				final GalvanoAgreementView galvanoAgreementView = new GalvanoAgreementView(activity);
				// Added after the dim layer so it is drawn above it and still receives touches.
				activity.addContentView(galvanoAgreementView, params);

				galvanoAgreementView.setOnGalvanoViewEvent(new GalvanoViewEventListener() {
					@Override
					public void onReceiveEvent(GalvanoViewEvent event) {
						JoypleLogger.d(" showClickWrapView  wrapview");
						// Only SUCCESS_AGREEMENT completes the flow; any other event is ignored
						// and the callback is not invoked, leaving the overlay in place.
						if (event.equals(GalvanoViewEvent.SUCCESS_AGREEMENT)) {
							// Persisting the flag is what makes isAllowedEULA short-circuit both
							// flows on later calls.
							JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
							JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
							// Both views are detached from their parents; a failure here is only
							// printed, so the success callback still runs.
							try {
								((ViewManager) dimLayout.getParent()).removeView(dimLayout);
								((ViewManager) galvanoAgreementView.getParent()).removeView(galvanoAgreementView);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Click-wrap acceptance is reported as agreement to exactly two
							// policies, PRIVACY and SERVICE_AD, regardless of what the server
							// lists.
							List<JoyplePolicyInfo> joyplePolicyInfoList = new ArrayList<>();
							joyplePolicyInfoList.add(new JoyplePolicyInfo(PolicyType.PRIVACY, true));
							joyplePolicyInfoList.add(new JoyplePolicyInfo(PolicyType.SERVICE_AD, true));
							callback.onResult(JoypleResult.GetSuccessResult(joyplePolicyInfoList));
						}
					}
				});
			}
		});
	}

	/**
	 * New consent flow: loads the policy list from the server, then shows JoyplePolicyActivity
	 * through the proxy activity and waits for its result.
	 */
	public void showPolicyUI(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
		JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
		if (Joyple.getInstance().isAllowedEULA()) {
			JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
			callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<JoyplePolicyInfo>()));
			return;
		}

		requestPopUpPolicyInfo(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
			@Override
			public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
				// On a fetch failure the error is passed on and no activity is shown.
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
					return;
				}
				JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);

				Intent intent = new Intent(activity, JoyplePolicyActivity.class);
				// The list travels to the activity under the key "arrJoyplePolicyInfo", and the
				// same key is read back from the result bundle below.
				intent.putExtra("arrJoyplePolicyInfo", (ArrayList) result.getContent());

				// The receiver is bound to the main looper, so onReceiveResult and therefore the
				// caller's callback run on the main thread.
				JoypleProxyActivity.RunJoypleActivity(activity, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						// resultCode is not inspected; any result from the activity is recorded as
						// agreement and reported as success.
						JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
						JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
						List<JoyplePolicyInfo> resultList = (ArrayList<JoyplePolicyInfo>) resultData.getSerializable("arrJoyplePolicyInfo");
						callback.onResult(JoypleResult.GetSuccessResult(resultList));
					}
				});
			}
		});
	}

	/**
	 * Entry point that chooses the consent flow from the game's isEnableNewPolicyUi setting.
	 */
	public void showSelectPolicyUI(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
		if (JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi()) {
			showPolicyUI(activity, callback);
		} else {
			// The legacy progress indicator is hidden while the click-wrap overlay is up and shown
			// again when it reports back, before the caller's callback runs.
			JoypleLoadingManager.GetInstance().hideProgressWithLegacyPolicy(activity);
			showClickWrap(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
				@Override
				public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
					JoypleLoadingManager.GetInstance().showProgressWithLegacyPolicy(activity);
					callback.onResult(result);
				}
			});
		}
	}

	/**
	 * Posts the agreed policies as a JSON body to the content server with authorization; each
	 * entry's getUpdatePolicyJsonData becomes one element of "agreedPolicyList", in list order.
	 */
	public void updateUserPolicy(final Activity activity, List<JoyplePolicyInfo> joyplePolicyList, final IJoypleResultCallback<Void> callback) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy/update");
		request.setRequestType(Request.RequestType.AUTHORIZATION);
		request.setContentType(Request.ContentType.JSON);
		request.setBodyType(Request.BodyType.JSON);
		request.addParameter("len", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
		request.addParameter("isClickbar", !JoypleGameInfoManager.GetInstance().isEnableNewPolicyUi() ? "Y" : "N");
		request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());

		// An empty list still sends the request, with an empty array.
		JSONArray jsonArray = new JSONArray();
		for (JoyplePolicyInfo policyInfo : joyplePolicyList) {
			jsonArray.put(policyInfo.getUpdatePolicyJsonData());
		}
		request.addParameter("agreedPolicyList", jsonArray);
		JoypleLoadingManager.GetInstance().showProgress(activity);

		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject response, Response rawResponse) {
				JoypleLoadingManager.GetInstance().hideProgress(activity);
				callback.onResult(JoypleResult.<Void>GetSuccessResult());
			}

			@Override
			public void onError(Response response) {
				JoypleLoadingManager.GetInstance().hideProgress(activity);
				int errorCode = response.getAPIError().getErrorCode();
				String errorMessage = response.getAPIError().getErrorType();

				// Only this failure branch logs; the caller receives the same code and error type
				// as in checkUserPolicy.
				JoypleLogger.d(TAG + "updateUserPolicy Failed!!! " + errorCode + ", " + errorMessage);
				callback.onResult(JoypleResult.<Void>GetFailResult(errorCode, errorMessage));
			}
		});
	}
}
