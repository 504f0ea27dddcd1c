/*
 * Tests user calls that go through the server: adding, listing, searching and updating friends,
 * the invited-user count, and skipping a character update that matches the last one sent. There is
 * no @Before, because each test starts its own game and the second one stops it partway through.
 * The field is then set to null so teardown does not stop it twice. Most calls wait on their
 * result with call or await and assert success.
 */
package com.galvano.platform.user;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoypleUserImplTest {

    private TestGame game;

    @After
    public void stop() {
        if (game != null)
            game.stop();
    }

    /**
     * Requests the profile for the current login and fails with the result's text if it did not
     * succeed.
     */
    private JoypleProfile requestProfile() {
        AtomicReference<JoypleResult<JoypleProfile>> ref = new AtomicReference<>();
        Joyple.User.RequestProfile(game.host, ref::set);
        assertTrue(String.valueOf(await(ref)), ref.get().isSuccess());
        return ref.get().getContent();
    }

    @Test
    public void friendIsAddedListedFoundAndItsStatusUpdated() {
        // The game starts with no one logged in. The friend account must be created first, so its
        // key is known before the player logs in.
        game = TestGame.start(Market.GOOGLE);
        // The friend: an e-mail account, then the player logs in as a guest.
        assertTrue(call(cb -> account().loginWithJoin(game.host, "friend@mail.example", "Passw0rd!", cb)).isSuccess());
        JoypleProfile friend = requestProfile();
        // The user key comes as a string but is parsed to an int, because that is what the friend
        // calls take.
        int friendKey = Integer.parseInt(friend.getUserInfo().getUserKey());
        // The nickname is read from the raw profile JSON and later used as the search term.
        String friendName = friend.getInnerJSONObject().optJSONObject("user_info").optString("nickname");
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        assertTrue(call(cb -> account().loginWithType(game.host, AuthType.GUEST, cb)).isSuccess());

        assertTrue(call(cb -> Joyple.User.RequestAddFriends(game.host, friendKey, cb)).isSuccess());

        AtomicReference<JoypleResult<JoypleFriends>> friends = new AtomicReference<>();
        Joyple.User.RequestFriends(game.host, friends::set);
        // The friend list and the search results are checked only by whether the friend's key
        // appears in their JSON text.
        assertTrue(await(friends).getContent().getInnerJSONObject().toString().contains(String.valueOf(friendKey)));

        AtomicReference<JoypleResult<JoypleUsers>> found = new AtomicReference<>();
        Joyple.User.RequestSearchedUsers(game.host, friendName, found::set);
        assertTrue(await(found).getContent().getInnerJSONObject().toString().contains(String.valueOf(friendKey)));

        // The status value 2 is passed as is. The test only checks that the update succeeds.
        assertTrue(call(cb -> Joyple.User.RequestUpdateFriendsStatus(game.host, friendKey, 2, cb)).isSuccess());

        // the friend counts the player who added them
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        assertTrue(call(cb -> account().loginWithEmail(game.host, "friend@mail.example", "Passw0rd!", cb)).isSuccess());
        AtomicReference<JoypleResult<JSONObject>> invited = new AtomicReference<>();
        Joyple.User.RequestInvitedUserCount(game.host, invited::set);
        // The friend's count is 1, from the single add done by the guest.
        assertEquals(1, await(invited).getContent().optInt("invited_user_count"));
    }

    @Test
    public void characterSameAsTheLastSentIsNotSentAgain() {
        game = TestGame.start(Market.GOOGLE);
        game.loginAsGuest();
        // The first update reaches the server and succeeds, which makes this character the last
        // one sent.
        assertTrue(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c1", "s1", "Hero", "Knight", 10), cb)).isSuccess());

        // The same character answers even with the server gone; a changed one is sent, and fails.
        game.stop();
        // Setting the field to null keeps teardown from stopping the game again.
        game = null;
        assertTrue(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c1", "s1", "Hero", "Knight", 10), cb)).isSuccess());
        // Only the level differs from the last character sent. That is enough for it to be sent,
        // and with the server stopped the call fails.
        assertFalse(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c1", "s1", "Hero", "Knight", 11), cb)).isSuccess());
    }
}
