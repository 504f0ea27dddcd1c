/*
 * Wraps the billing server's payment endpoints (init, key, fail restore, purchase-history restore,
 * subscription checks and receipt) as static calls that build an AbstractRequest.Builder and hand
 * the JSON response to an IJoypleResultCallback. Most requests carry the client secret and market
 * code from JoypleGameInfoManager, plus a user key, and several add device info as a header. The
 * token call stores the returned payment key on the request item before passing the result on.
 * Receipt saving first gathers its parameters from the purchase, then posts them on a background
 * thread with up to six attempts and growing waits.
 */
package com.galvano.platform.billing;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.item.request.ARequestItem;
import com.galvano.platform.billing.model.purchase.APurchase;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.Map;

import org.json.JSONObject;

public class JoypleIabAPI {
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleIabAPI.class);

	/**
	 * These URLs are built once, when the class is first loaded, so they use whatever bill server
	 * URL JoypleServer returns at that moment.
	 */
	private static final String GALVANO_BILL_MARKETINFO_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/init";
	private static final String GALVANO_BILL_TOKEN_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/key";
	private static final String GALVANO_BILL_RESTORE_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/fail/restore";
	private static final String GALVANO_BILL_HISTORY_PURCHASE_RESTORE_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/purchase-history/restore";
    private static final String GALVANO_BILL_SUBSCRIPTION_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check";
    private static final String GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/subscription/check-expires";
	private static final String GALVANO_BILL_RECEIPT_API = JoypleServer.getInstance().getBillServerUrl() + "/pay/receipt";

	private static final String DEVICE_INFO_KEY = "Device-Info";
	private static final String CLIENT_SECRET_PARAMETER_KEY = "client_secret";
	private static final String USERKEY_PARAMETER_KEY = "userkey";
	private static final String MERKET_CODE_KEY = "market_code";
    private static final String PRODUCT_ID_KEY = "product_id";

	// 영수증 저장 딜레이를 위한 변수
	private static final int RETRY_PAY_RECEIPT_COUNT = 6;
	/**
	 * Base wait in milliseconds; the wait after attempt n is n times this value.
	 */
	private static final int RETRY_PAY_RECEIPT_CALL_THREAD_TIME = 1000;
	private static final int DELAY_RECEIPT_CALLBACK = -117;
	
	/**
	 * 구독 상태 체크
	 * @param transaction_id
	 * @param callback
	 */
	static void requestPaySubscriptionCheck(String transaction_id, IJoypleResultCallback<JSONObject> callback){

        // The user is taken from the logged-in profile rather than from an argument, so a login
        // must exist before this call.
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_CHECK_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, Profile.getLoginUserKey())
                .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters("transaction_id", transaction_id);

		new JSONRequestRunner(request).call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionCheck", callback));
	}
	/**
	 * 구독 만료 체크
	 * @param item
	 * @param callback
	 */
	static void requestPaySubscriptionExpireCheck(ARequestItem item, IJoypleResultCallback<JSONObject> callback) {
        // Unlike the transaction check, the user key comes from the item, which lets the check run
        // for the item's owner.
        AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_SUBSCRIPTION_EXPIRES_CHECK_API)
                .method(HttpMethod.POST)
                .addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
                .addParameters(USERKEY_PARAMETER_KEY, item.getUserKey())
                .addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
                .addParameters(PRODUCT_ID_KEY, item.getProductId())
                .addParameters("is_subscription", item.isSubscription());

        new JSONRequestRunner(request).call(new JoypleServerResponseHandler(TAG + "requestPaySubscriptionExpireCheck", callback));
    }

	/**
	 * 결제 실패 데이터 복구
	 * @param userkey
	 * @param callback
	 */
	static void requestPaymentFailRestore(String userkey, IJoypleResultCallback<JSONObject> callback) {
		AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_RESTORE_API)
				.method(HttpMethod.POST)
				.addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userkey)
				.addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true));

		new JSONRequestRunner(request).call(new JoypleServerResponseHandler(TAG + "requestPaymentFailRestore", callback));
	}

	/**
	 * 결제 토큰 요청
	 * @param requestItem
	 * @param callback
	 */
	public static void requestPaymentIabToken(final ARequestItem requestItem, final IJoypleResultCallback<JSONObject> callback){
		
		// An empty to_userkey is sent when no recipient user is given.
		requestPaymentIabToken(requestItem, "", callback);
	}
	
	/**
	 * 결제 토큰 요청
	 * @param requestItem
	 * @param toUserkey
	 * @param callback
	 */
	static void requestPaymentIabToken(final ARequestItem requestItem, String toUserkey, final IJoypleResultCallback<JSONObject> callback){

		// Rooting is sent as 1 or 0, and the item's extra data is serialised to a JSON string for
		// the extra_data field.
		AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_TOKEN_API)
				.method(HttpMethod.POST)
				.addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, requestItem.getUserKey())
				.addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
				.addParameters("to_userkey", toUserkey)
				.addParameters("extra_data", requestItem.toExtraJSONString())
				.addParameters("ip", DeviceUtilsManager.GetInstance().getLocalIpAddress())
				.addParameters("rooting", DeviceUtilsManager.GetInstance().isRooted() ? 1 : 0);

		new JSONRequestRunner(request).call(new JoypleServerResponseHandler(TAG + "requestPaymentIabToken", new IJoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if(result.isSuccess()) {
					// optString yields an empty string when the field is absent, so a success
					// response without payment_key leaves the item with an empty key.
					String payment_key = result.getContent().optString("payment_key");
					JoypleLogger.d(TAG + "requestPaymentIabToken onSuccess, payment_key : " + payment_key);

					// 요청 성공시 결제 아이템에 payment key 를 설정한다.
					requestItem.setPaymentKey(payment_key);
				}

				// The caller gets the unchanged result on both success and failure, after the
				// payment key has been set.
				callback.onResult(result);
			}
		}));
	}

	/**
	 * 결제 마켓 정보 요청
	 * @param callback
	 */
	static void requestPaymentMarketInfo(final IJoypleResultCallback<JSONObject> callback) {

		AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_MARKETINFO_API)
				.method(HttpMethod.POST)
				.addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
				.addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true));
		new JSONRequestRunner(request).call(new JoypleServerResponseHandler(TAG + "requestPaymentMarketInfo", new IJoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				}

				// Only the market_info object is passed on. If it is missing, optJSONObject
				// returns null and the caller receives a success result with null content.
				JSONObject contentJSON = result.getContent().optJSONObject("market_info");
				callback.onResult(JoypleResult.GetSuccessResult(contentJSON));
			}
		}));
	}

	/**
	 * iab 에서 구매한 아이템 데이터 복구
	 * @param userkey
	 * @param purchases
	 * @param callback
	 */
	static void requestPurchaseHistoryRestore(final String userkey, String purchases, final IJoypleResultCallback<JSONObject> callback) {

		AbstractRequest.Builder request = new AbstractRequest.Builder(GALVANO_BILL_HISTORY_PURCHASE_RESTORE_API)
				.method(HttpMethod.POST)
				.addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
				.addParameters(CLIENT_SECRET_PARAMETER_KEY, JoypleGameInfoManager.GetInstance().getClientSecret())
				.addParameters(USERKEY_PARAMETER_KEY, userkey)
				.addParameters(MERKET_CODE_KEY, JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(true))
				.addParameters("purchasesList", purchases);

		new JSONRequestRunner(request).call(new JoypleServerResponseHandler(TAG + "requestPurchaseHistoryRestore", callback));
	}

	/**
	 * 결제 완료 후 영수증 저장
	 * @param purchase
	 * @param callback
	 */
	public static void requestSaveReceipt(final APurchase purchase, final IJoypleResultCallback<JSONObject> callback){

		// Parameter building is asynchronous, so the request is only built inside this callback.
		purchase.getSaveReceiptParams(new IJoypleResultCallback<Map<String, Object>>() {
			@Override
			public void onResult(JoypleResult<Map<String, Object>> result) {

				if(result.isSuccess() == false){
					// The error code and message are copied into a fresh JSONObject-typed failure
					// so the caller's callback type fits.
					callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
					return;
				}

				// The purchase's parameter map is the whole body; no client secret or market code
				// is added here.
				AbstractRequest.Builder saveReceiptReq = new AbstractRequest.Builder(GALVANO_BILL_RECEIPT_API)
						.method(HttpMethod.POST)
						.addHeader(DEVICE_INFO_KEY, DeviceUtilsManager.GetInstance().getEntireDeviceInfo())
						.addParameters(result.getContent());

				requestSaveReceiptRetry(saveReceiptReq, callback);
			}
		});
	}

	/**
	 * 영수증 저장 재시도 로직
	 * @param request
	 * @param callback
	 */
	private static void requestSaveReceiptRetry(final AbstractRequest.Builder request, final IJoypleResultCallback<JSONObject> callback) {
		// 결제 진행 이후 영수증 저장의 실패여부에 따른 재시도 로직 ( 6번, 최초시도 + 5번 )
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result, error code and message hold what the last attempt produced and are
				// reported once the loop ends.
				boolean retrySuccess = false;

				JSONObject resultsJSON = null;
				int errorCode = 0;
				String errorMessage = "";

				for (int i = 0; i < RETRY_PAY_RECEIPT_COUNT; i++) {
					// The response is read directly on this worker thread; null is treated as no
					// response.
					resultsJSON = new JSONRequestRunner(request).get();
					if(resultsJSON != null) {
						// A status of 1 is the only success signal, and it stops the loop at once.
						if(resultsJSON.optInt("status") == 1) {
							// 성공한 경우
							retrySuccess = true;
							break;
						}else {
							// On a non-success response the error object supplies the code that
							// decides whether another attempt is made.
							errorCode = resultsJSON.optJSONObject("error").optInt("errorCode");
							errorMessage = resultsJSON.optJSONObject("error").optString("errorType");

							// 재시도 대상 오류 확인
							if (BillingUtils.IsSaveReceiptRetry(errorCode)) {
								// 재시도
							} else {
								// 재시도 대상이 아닌 오류인 경우.
								break;
							}
						}
					}else {
						// 응답이 없는 경우.
						errorCode = 5;
					}

					// No wait follows the sixth attempt. For example, if all attempts fail with
					// retryable codes, the waits are 1000, 2000, 3000, 4000 and 5000 ms, 15
					// seconds in total.
					if(i < RETRY_PAY_RECEIPT_COUNT - 1) {
						// 마지막 시도가 아닌 경우에 재시도 로직을 실행한다
						int retryCount = i + 1;
						long delayTime = retryCount * RETRY_PAY_RECEIPT_CALL_THREAD_TIME;
						try {
							JoypleLogger.d(TAG + "Save Receipt ErrorCode : " + errorCode + ", Retry count :" + retryCount + ", delayTime : " + delayTime);
							// An interrupt only cuts the current wait short; the loop still goes
							// on to the next attempt.
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// The callback runs on this worker thread, not on the caller's thread.
				if(retrySuccess) {
					callback.onResult(JoypleResult.GetSuccessResult(resultsJSON));
				}else {
					// The error code and message are those of the last attempt that set them.
					callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
				}
			}
		}).start();
	}
	
}
