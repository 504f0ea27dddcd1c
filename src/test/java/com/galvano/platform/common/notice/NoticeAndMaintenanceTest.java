package com.galvano.platform.common.notice;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.notice.maintenance.MaintenanceInfo;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.CommonRoutes;

@RunWith(RobolectricTestRunner.class)
public class NoticeAndMaintenanceTest {

    private TestGame game;

    @Before
    public void start() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void maintenanceForTheGamesMarketShowsItsDialog() {
        CommonRoutes.setGameMaintenance(Market.GOOGLE.getMarketCode(false), "Game update", "Back at 10:00");

        JoypleResult<MaintenanceInfo> info = answer(cb -> Joyple.Common.RequestMaintenanceInfo(game.host, cb));
        assertTrue(info.getContent().getRawData().optJSONObject("game").optBoolean("maintenance"));
        assertTrue(Joyple.Common.GetMaintenanceInfo() == info.getContent());

        final AtomicReference<JoypleResult<Void>> closed = new AtomicReference<>();
        Joyple.Common.ShowMaintenanceInfoByUi(game.host, closed::set);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Back at 10:00", ((TextView) dialog.findViewById(JR.id("joyple_dialog_main_content_txt"))).getText().toString());
        dialog.findViewById(JR.id("joyple_dialog_confirm_1_btn")).performClick();
        assertTrue(await(closed).isSuccess());
    }

    @Test
    public void noticesFollowTheUserData() {
        CommonRoutes.addNotice("Welcome", 0, 0);
        CommonRoutes.addNotice("Veteran event", 30, 0);

        JoypleResult<JoypleNoticeInfos> all = answer(cb -> Joyple.Common.RequestNoticeInfos(game.host, cb));
        assertEquals(1, all.getContent().getRawDataWithJson().optJSONArray("notices").length());

        JoypleResult<JoypleNoticeInfos> veteran = answer(cb -> Joyple.Common.RequestNoticeInfosWithUserData(game.host, 40, 0, cb));
        assertEquals(2, veteran.getContent().getRawDataWithJson().optJSONArray("notices").length());
    }
}
