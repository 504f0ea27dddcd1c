package com.galvano.platform.account;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.common.core.JoypleActivityHelper;

/**
 * The game's activity in the login tests: it hands activity results to JoypleActivityHelper, as
 * the game's activity must.
 */
public class AuthHostActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JoypleActivityHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
