package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.database.LanguageDataAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Resources by name and localised texts, both read through the context that
 * JoypleGameInfoManager keeps from initialize.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonFoundationTest {

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JoypleGameInfoManager.GetInstance().initialize(activity, "test-secret", 1, Market.GOOGLE);
        LanguageDataAdapter.GetInstance().initialize();
    }

    @Test
    public void jrFindsResourceByName() {
        assertNotEquals(0, JR.layout("custom_progress"));
        assertEquals(0, JR.layout("no_such_layout"));
    }

    @Test
    public void languageDataAdapterReadsKeyAndFallsBackToEnglish() {
        JoypleGameInfoManager.GetInstance().setJoypleLanguage("en");
        assertEquals("OK", LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));

        // No Korean row: the English text is returned.
        JoypleGameInfoManager.GetInstance().setJoypleLanguage("ko");
        assertEquals("OK", LanguageDataAdapter.GetInstance().getLocalizeString("ui_common_confirm_btn_title"));
    }
}
