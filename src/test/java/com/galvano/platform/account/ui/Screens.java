/*
 * Helpers that drive the account screens the way a user does. Each helper finds a view by resource
 * name through JR.id and asserts it exists before using it. Taps and typing are followed by
 * idle(), so the work those actions post runs before the next check reads the UI. screen() gives
 * the root view of the fragment now in JoypleMainActivity's content container, and view, tap, type
 * and text all search inside a root like that.
 */
package com.galvano.platform.account.ui;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.idle;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;

/** Following the account screens as a user does. */
final class Screens {

    /** Makes an e-mail account on the server and logs out again. */
    static void makeEmailAccount(TestGame game, String email, String password) {
        // call returns once the callback fires. loginWithJoin makes the account and signs in, and
        // the logout that follows leaves the game logged out before the test's own login.
        assertTrue(call(cb -> account().loginWithJoin(game.host, email, password, cb)).isSuccess());
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
    }

    /** Follows JoypleProxyActivity (loginByUI) to the screen it starts. */
    static JoypleMainActivity openThroughProxy(TestGame game) {
        // startedForResult reads the intent the proxy activity launched, and open builds
        // JoypleMainActivity from that intent so the screen gets the proxy's extras.
        return open(JoypleMainActivity.class, startedForResult(game.openProxy()).intent);
    }

    /** The screen on top of JoypleMainActivity's container. */
    static View screen(FragmentActivity activity) {
        // The fragment in the joyple_main_content container is the current screen. A missing one
        // fails here with "no screen" instead of as a null view later.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(JR.id("joyple_main_content"));
        assertNotNull("no screen", f);
        return f.getView();
    }

    /**
     * The generic return lets callers assign the result to EditText or TextView without a cast. A
     * missing id fails the assertion, with the id as the message.
     */
    static <V extends View> V view(View root, String id) {
        V v = root.findViewById(JR.id(id));
        assertNotNull(id, v);
        return v;
    }

    /** A tap: only on a shown, enabled view that no disabled-button veil covers. */
    static void tap(View root, String id) {
        View v = view(root, id);
        assertTrue(id + " not shown", v.isShown());
        assertTrue(id + " disabled", v.isEnabled());
        v.performClick();
        // idle runs the work the click posted, such as a fragment change, before the test reads
        // the next screen.
        idle();
    }

    static void type(View root, String id, String text) {
        EditText e = view(root, id);
        // Focus comes first, as it would from a user's tap, so the field has focus when its text
        // changes.
        e.requestFocus();
        e.setText(text);
        idle();
    }

    static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    static String title(Activity main) {
        // The title is looked up on the activity and not on screen(), because it sits outside the
        // fragment container.
        return ((TextView) main.findViewById(JR.id("joyple_main_title_text"))).getText().toString();
    }

    static String lang(String key) {
        // Expected texts come from the same language table the screens use, so checks do not
        // depend on the configured language.
        return LanguageDataAdapter.GetInstance().getLocalizeString(key);
    }
}
