package com.galvano.platform.account.ui;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.common.core.JoypleActivityHelper;

/**
 * The game's activity in these tests: it forwards activity results to JoypleActivityHelper, as
 * the game's activity must.
 */
public class HostActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
