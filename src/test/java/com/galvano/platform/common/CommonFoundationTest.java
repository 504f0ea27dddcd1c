/*
 * Checks shared foundation pieces once JoypleGameInfoManager has been initialised with a fresh
 * activity. These are JR's lookup of resources by name, the loading indicator's pairing of shows
 * with hides, and LanguageDataAdapter's localised texts. setUp initialises the game info manager
 * before the language adapter, because both resources and texts are read through the context it
 * keeps. The loading test idles the main looper after each change, so dialog work posted there
 * runs before each check.
 */
package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Resources by name and localised texts, both read through the context that
 * JoypleGameInfoManager keeps from initialize, and the loading indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonFoundationTest {

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, giving a live context to
        // initialise with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JoypleGameInfoManager.GetInstance().initialize(activity, "test-secret", 1, Market.GOOGLE);
        LanguageDataAdapter.GetInstance().initialize();
    }

    @Test
    public void jrFindsResourceByName() {
        // The second check shows that JR gives 0 for a name with no resource, so a nonzero id
        // proves custom_progress was found.
        assertNotEquals(0, JR.layout("custom_progress"));
        assertEquals(0, JR.layout("no_such_layout"));
    }

    @Test
    public void loadingIndicatorPairsItsShowsAndHides() {
        // a legacy show during a login UI run is released by the legacy hide
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        JoypleLoadingManager loading = JoypleLoadingManager.GetInstance();
        loading.setRunJoypleUI(true);
        loading.showProgressWithLegacyPolicy(first.get());
        loading.hideProgressWithLegacyPolicy(first.get());
        loading.setRunJoypleUI(false);
        // Idling after the flag is cleared runs any posted dismissal before isLoading is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isLoading(first.get()));

        // an activity that ends while loading: its new instance gets a dialog of its own
        loading.showProgress(first.get());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        // Destroying the first activity leaves its dialog tied to a window that is gone, so the
        // next show runs on a new activity.
        first.destroy();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        loading.showProgress(second);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog gives the dialog shown most recently, so a different instance that is
        // showing proves the second activity got its own.
        assertNotSame(firstDialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void languageDataAdapterReadsKeyAndFallsBackToEnglish() {
        // English is set first, to get the text that the Korean lookup is expected to fall back
        // to.
        JoypleGameInfoManager.GetInstance().setJoypleLanguage("en");
        assertEquals("OK", LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));

        // No Korean row: the English text is returned.
        JoypleGameInfoManager.GetInstance().setJoypleLanguage("ko");
        assertEquals("OK", LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));
    }
}
