/*
 * Provides static helpers for the billing flow. They check that billing can start, pick the
 * market-specific IIabService, pull the currency symbol out of a price string and parse a JSON
 * array of payment keys. They also keep a payment-key to order-id list in shared preferences and
 * classify receipt-save error codes. The local pay-info list is one JSON array string under one
 * preference key: the save method appends to it and replaces entries, and the lookup searches it
 * from newest to oldest.
 */
package com.galvano.platform.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.galvano.platform.account.api.Profile;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.alipay.AlipayIabService;
import com.galvano.platform.billing.pg.amazon.AmazonIabService;
import com.galvano.platform.billing.pg.facebook.FacebookIabService;
import com.galvano.platform.billing.pg.google.GoogleIabService;
import com.galvano.platform.billing.pg.joyple.PGJoypleIabService;
import com.galvano.platform.billing.pg.mycard.MyCardIabService;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v4;
import com.galvano.platform.billing.pg.oneStore.OneStoreIabService_v5;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingUtils {
	private static final String TAG = JoypleUtil.GetClassTagName(BillingUtils.class);
	
	/**
	 * Preference key whose value is a JSON array of {payment_key, order_id} objects.
	 */
	private static final String LOCAL_SAVE_PAYINFO_KEY = "local_save_payinfo";
	
	/**
	 * The service check comes before the login check, so a missing service reports code 15 even
	 * when no user is logged in.
	 */
	public static JoypleResult<Void> CheckDefaultBilling(IIabService iabServe) {
		if(iabServe == null) {
			return JoypleResult.GetFailResult(15, "Market initialization failed. Please call after Market initialization.");
		}

		if(ObjectUtils.isEmpty(Profile.getLoginUserKey())){
			return JoypleResult.GetFailResult(-3600, "BILLING_ERROR_INITIALIZE_NOT_USERKEY");
		}
		
		return JoypleResult.GetSuccessResult();
	}
	
	/**
	 * Markets without a matching case fall through to return null, as does OneStore with an
	 * unsupported API version.
	 */
	public static IIabService CreateIabServe(Activity activity, JSONObject marketInfo) {
		switch(JoypleGameInfoManager.GetInstance().getMarket()) {
		case GOOGLE:
			return new GoogleIabService(activity);
		case ONESTORE: // 원스토어 ( OneStore ) 결제 처리 필요
        {
            // OneStore has two client implementations, chosen by the iap:api_version value in the
            // app manifest meta-data.
            int oneStoreApiVersion = getOneStoreClinetApiVersion(activity);

            if (oneStoreApiVersion == 4) {
                return new OneStoreIabService_v4(activity, marketInfo, oneStoreApiVersion);
            } else if (oneStoreApiVersion == 5) {
                return new OneStoreIabService_v5(activity, marketInfo, oneStoreApiVersion);
            }
            // Any version other than 4 or 5, including -1 from a failed lookup, leaves the switch
            // and yields null.
            break;
        }
		case MYCARD:
			return new MyCardIabService(marketInfo);
		case ALIPAY:
			return new AlipayIabService(activity, marketInfo);
		case AMAZON:
			return new AmazonIabService(activity);
		case PG_JOYPLE:
			return new PGJoypleIabService();
		case FACEBOOK_CLOUD:
			return new FacebookIabService(activity);
		}
		
		return null;
	}
	
	public static String GetCurrencySymbol(String price_string) {
		StringBuilder buffer=new StringBuilder();
		// Keeps every character that is not a digit, whitespace, dot or comma. For example,
		// "$1,234.56" gives "$" and "1 234,56 €" gives "€".
		String REGEX = "[^0-9\\s.,]";
		Pattern p = Pattern.compile(REGEX);
		Matcher m = p.matcher(price_string);
		while(m.find()) {
			buffer.append(m.group());
		}

		return buffer.toString();
	}

	public static LocalPayInfo GetLocalPayInfo(Context context, String paymentKey) {
		if(paymentKey == null || paymentKey.length() <= 0) {
			return null;
		}
		
		SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);

		String localPayInfo = prefs.getString(BillingUtils.LOCAL_SAVE_PAYINFO_KEY, "");

		if(localPayInfo.length() == 0) {
			return null;
		}
		JoypleLogger.d(TAG + "localPayInfo : " + localPayInfo);
		
		try {
			JSONArray infoList = new JSONArray(localPayInfo);
			
			// The search goes from the end of the array because new entries are appended, so the
			// latest match wins.
			for(int i = infoList.length() - 1; i >= 0; i--) {
				JSONObject infoItem = infoList.optJSONObject(i);
				
				if(infoItem == null) {
					continue;
				}

				// A missing payment_key or order_id throws JSONException, which ends the whole
				// search and returns null.
				String savePaymentKey = infoItem.getString("payment_key");
				if(savePaymentKey.equals(paymentKey)) {
					String orderId = infoItem.getString("order_id");
					
					return new LocalPayInfo(savePaymentKey, orderId);
				}
			}
			
		} catch (JSONException e) {
		}
		
		return null;
	}

	public static void SaveLocalPayInfo(Context context, String paymentKey, String orderId) {
		if(paymentKey == null || paymentKey.length() <= 0) {
			return;
		}
		
		SharedPreferences prefs = JoypleSharedPreferenceManager.getCommonPreferences(context);

		String localPayInfo = prefs.getString(BillingUtils.LOCAL_SAVE_PAYINFO_KEY, "");
		
		JSONArray infoList = null;
		
		try {
			// An empty stored value starts a new list; otherwise the stored array is searched for
			// an entry with this payment key.
			if(localPayInfo.length() == 0) {
				infoList = new JSONArray();
			}else {
				// Load and check
				infoList = new JSONArray(localPayInfo);
				
				for(int i = infoList.length() - 1; i >= 0; i--) {
					JSONObject infoItem = infoList.optJSONObject(i);
					if(infoItem == null) {
						continue;
					}

					String savePaymentKey = infoItem.getString("payment_key");
					String saveOrderId = infoItem.getString("order_id");
					// A matching key with the same order id needs no write; a different order id
					// removes the old entry so the new pair can be appended.
					if(savePaymentKey.equals(paymentKey)) {
						if(saveOrderId.equals(orderId)) {
							// 이미 저장된 경우
							return;
						}else {
							// Update and continue
							infoList.remove(i);
						}
						
						break;
					}
				}
			}

			JSONObject addItem = new JSONObject();
			addItem.put("payment_key", paymentKey);
			addItem.put("order_id", orderId);
			
			// New or replacing entries always go to the end, which keeps the reverse search in the
			// lookup finding the newest entry.
			infoList.put(addItem);
		} catch (JSONException e) {
			JoypleLogger.d(TAG + "exception: " + e);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LOCAL_SAVE_PAYINFO_KEY, infoList.toString());
		// commit writes synchronously, so the saved list is on disk when this method returns.
		editor.commit();
	}
	
	public static List<String> GetPaymentKeys(String paymentKeyGroup){
		List<String> paymentKeys = new LinkedList<String>();
		
		try {
			// Invalid JSON stops parsing and returns whatever keys were added so far, possibly an
			// empty list.
			JSONArray keys = new JSONArray(paymentKeyGroup);
			
			for(int i = 0; i < keys.length(); i++) {
				paymentKeys.add(keys.optString(i));
			}
			
		} catch (JSONException e) {
		}
		
		return paymentKeys;
	}

	/**
	 * iab 영수증 저장 요청 오류 처리 retry 여부 반환
	 * @param errorCode
	 * @return
	 */
	public static boolean IsSaveReceiptRetry(final int errorCode) {
		// Code -106 never retries, nor does any code that IsConsume accepts; every other code is
		// retried.
		if (errorCode == -106) {
			//-106 : 재시도 하지 않음
			return false;
		} else {
			return !IsConsume(errorCode);
		}
	}

	/**
	 * IAP API에서 결제가 승인된 오류 판단
	 * @param errorCode
	 * @return
	 */
	public static boolean IsConsume(final int errorCode) {

		switch (errorCode) {
			case -6:
			case -104:
			case -110:
			case -115:
			case -419:
				return true;
			default:
				return false;

		}
	}
	

	/**
	 * ONESTORE API VERSION
     *
	 * @param activity
	 * @return
	 */
	private static int getOneStoreClinetApiVersion(Activity activity) {
		// Stays -1 when the package lookup fails or the app has no meta-data.
		int apiVersion = -1;

		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			if(appInfo.metaData != null){
				// Bundle.getInt returns 0 when the key is absent, which CreateIabServe treats like
				// any other unsupported version.
				apiVersion = appInfo.metaData.getInt("iap:api_version");
			}

		} catch (PackageManager.NameNotFoundException e) {
			JoypleLogger.d(TAG + " Could not get package name " + e);
		}

        return apiVersion;
	}
}
