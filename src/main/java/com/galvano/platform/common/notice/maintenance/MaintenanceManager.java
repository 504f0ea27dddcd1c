/*
 * Fetches maintenance state from the common server and decides whether to show it.
 * requestMaintenanceInfo sends a GET to /maintenance/info with game code, market code and
 * language. A successful answer is wrapped and kept in one volatile field that every other method
 * reads, and the is-methods answer false until a first success. showMaintenanceInfoDialog needs
 * that kept info: it checks platform maintenance, then game maintenance for the current market. It
 * then either answers at once or shows a non-cancelable dialog whose button answers success.
 */
package com.galvano.platform.common.notice.maintenance;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * 점검 정보. Fetches and keeps the latest maintenance info and shows it in a Joyple dialog.
 */
public class MaintenanceManager {

    private static final String TAG = JoypleUtil.GetClassTagName(MaintenanceManager.class);

    private static final class MaintenanceManagerHolder {
        public static final MaintenanceManager INSTANCE = new MaintenanceManager();
    }

    public static MaintenanceManager GetInstance() {
        return MaintenanceManagerHolder.INSTANCE;
    }

    /**
     * Null until the first successful request; volatile so a value written by the response
     * callback is seen by readers on other threads.
     */
    private volatile MaintenanceInfo mMaintenanceInfo;

    /**
     * Each successful answer replaces the kept info; a failure keeps the previous one.
     */
    public void requestMaintenanceInfo(Context context, final IJoypleResultCallback<MaintenanceInfo> callback) {
        final String requestPath = JoypleServer.getInstance().getCommonServerUrl() + "/maintenance/info";
        final AbstractRequest.Builder builder = new AbstractRequest.Builder(requestPath)
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("market", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false))
                .addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestMaintenanceInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.<MaintenanceInfo>GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                // Stored before the callback runs, so getMaintenanceInfo and the is-methods called
                // from inside the callback already see the new info.
                mMaintenanceInfo = new MaintenanceInfo(result.getContent());
                callback.onResult(JoypleResult.GetSuccessResult(mMaintenanceInfo));
            }
        }));
    }

    /**
     * May be null while no request has succeeded yet.
     */
    public MaintenanceInfo getMaintenanceInfo() {
        return mMaintenanceInfo;
    }

    /**
     * This and the next two checks answer false rather than failing while no info is kept.
     */
    public boolean isJoypleMaintenance() {
        return mMaintenanceInfo != null && mMaintenanceInfo.isJoypleMaintenance();
    }

    public boolean isGameMaintenance() {
        return mMaintenanceInfo != null && mMaintenanceInfo.isGameMaintenance();
    }

    public boolean isMaintenancedMarket(Market market) {
        return mMaintenanceInfo != null && mMaintenanceInfo.isMaintenancedMarket(market);
    }

    /**
     * Shows the current maintenance notice (the platform's, else the game's for this market) and
     * answers success once it is confirmed. With joyplePopUp false the Joyple dialog is shown only
     * when the key info turns the popup UI on (joyple_notice_ui); otherwise the game shows its own
     * UI and success is answered at once. Without maintenance info, or with no maintenance for
     * this game's market, it fails with -1.
     */
    public void showMaintenanceInfoDialog(final Activity activity, boolean joyplePopUp, final IJoypleResultCallback<Void> callback) {
        // Read once into a local so every check below and the dialog use the same info, even if a
        // new answer replaces the field meanwhile.
        final MaintenanceInfo info = mMaintenanceInfo;
        if (info == null) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-1, "MAINTENANCE_INFO_NULL"));
            return;
        }

        // Platform maintenance counts for every market, while game maintenance counts only when
        // the current market is in the list. Game maintenance true with a markets list that lacks
        // this market gives NOT_MAINTENANCE.
        boolean underMaintenance = info.isJoypleMaintenance()
                || (info.isGameMaintenance() && info.isMaintenancedMarket(JoypleGameInfoManager.GetInstance().getMarket()));
        if (!underMaintenance) {
            callback.onResult(JoypleResult.<Void>GetFailResult(-1, "NOT_MAINTENANCE"));
            return;
        }

        // Skipped only when the caller and the key info both leave the popup off; joyplePopUp true
        // always leads on to the dialog.
        if (!joyplePopUp && !JoypleGameInfoManager.GetInstance().isUseMaintenanceJoyplePopUpUi()) {
            JoypleLogger.d(TAG + "maintenance popup ui is off");
            callback.onResult(JoypleResult.GetSuccessResult());
            return;
        }

        final JSONObject notice = info.getNotice();
        final String startDate = notice.optString("start_date");
        final String endDate = notice.optString("end_date");
        // The sub line stays empty only when both dates are missing; a start S with no end gives
        // "S ~ ".
        final String period = (TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) ? "" : startDate + " ~ " + endDate;

        // The dialog is built on the activity's UI thread, since this method may be called from
        // the response thread of an earlier request.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so the positive button is the only path here that answers the
                // callback.
                new JoypleDialog.Builder(activity)
                        .setTitle(notice.optString("title"))
                        .setMainContent(notice.optString("message"))
                        .setSubContent(period)
                        .setCancelable(false)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(JoypleResult.GetSuccessResult());
                            }
                        })
                        .create().show();
            }
        });
    }
}
