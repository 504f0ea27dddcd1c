package com.galvano.platform.user;

import static com.galvano.platform.TestGame.account;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleGame;
import com.galvano.platform.account.model.JoypleGameCharacterInfo;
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

    private JoypleProfile requestProfile() {
        AtomicReference<JoypleResult<JoypleProfile>> ref = new AtomicReference<>();
        Joyple.User.RequestProfile(game.host, ref::set);
        assertTrue(String.valueOf(await(ref)), ref.get().isSuccess());
        return ref.get().getContent();
    }

    private JoypleGameCharacterInfo character(JoypleProfile profile, String id) {
        for (JoypleGame game : profile.getGames()) {
            if (game.getGameCode() == Joyple.Common.GetGameCode() && game.getGameCharacterInfos() != null) {
                for (JoypleGameCharacterInfo info : game.getGameCharacterInfos()) {
                    if (info.getCharacterId().equals(id))
                        return info;
                }
            }
        }
        return null;
    }

    @Test
    public void profileIsTheLoggedInUsersAndKeptLocally() {
        game = TestGame.start(Market.GOOGLE);
        game.loginAsGuest();
        JoypleProfile profile = requestProfile();

        assertFalse(profile.getUserInfo().getUserKey().isEmpty());
        assertEquals(profile.getUserInfo().getUserKey(), Joyple.User.GetLocalUser().getUserKey());
        assertEquals(profile.getInnerJSONObject().toString(), Joyple.User.GetProfile().getInnerJSONObject().toString());
    }

    @Test
    public void friendIsAddedListedFoundAndItsStatusUpdated() {
        game = TestGame.start(Market.GOOGLE);
        // The friend: an e-mail account, then the player logs in as a guest.
        assertTrue(call(cb -> account().loginWithJoin(game.host, "friend@mail.example", "Passw0rd!", cb)).isSuccess());
        JoypleProfile friend = requestProfile();
        int friendKey = Integer.parseInt(friend.getUserInfo().getUserKey());
        String friendName = friend.getInnerJSONObject().optJSONObject("user_info").optString("nickname");
        assertTrue(call(cb -> account().logout(game.host, cb)).isSuccess());
        assertTrue(call(cb -> account().loginWithType(game.host, AuthType.GUEST, cb)).isSuccess());

        assertTrue(call(cb -> Joyple.User.RequestAddFriends(game.host, friendKey, cb)).isSuccess());

        AtomicReference<JoypleResult<JoypleFriends>> friends = new AtomicReference<>();
        Joyple.User.RequestFriends(game.host, friends::set);
        assertTrue(await(friends).getContent().getInnerJSONObject().toString().contains(String.valueOf(friendKey)));

        AtomicReference<JoypleResult<JoypleUsers>> found = new AtomicReference<>();
        Joyple.User.RequestSearchedUsers(game.host, friendName, found::set);
        assertTrue(await(found).getContent().getInnerJSONObject().toString().contains(String.valueOf(friendKey)));

        assertTrue(call(cb -> Joyple.User.RequestUpdateFriendsStatus(game.host, friendKey, 2, cb)).isSuccess());

        AtomicReference<JoypleResult<JSONObject>> invited = new AtomicReference<>();
        Joyple.User.RequestInvitedUserCount(game.host, invited::set);
        assertTrue(await(invited).isSuccess());
        assertNotNull(invited.get().getContent());
    }

    @Test
    public void characterDeletedLeavesTheProfileUpdatedIsInItAndRepeatIsSkipped() {
        game = TestGame.start(Market.GOOGLE);
        game.loginAsGuest();
        assertTrue(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c2", "s1", "Mage", "Wizard", 3), cb)).isSuccess());
        assertTrue(call(cb -> Joyple.User.ReqeustDeleteGameCharacter("c2", cb)).isSuccess());
        assertNull(character(requestProfile(), "c2"));

        assertTrue(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c1", "s1", "Hero", "Knight", 10), cb)).isSuccess());
        assertEquals("Hero", character(requestProfile(), "c1").getName());

        // The same character as the cached one is not sent: it answers even with the server gone.
        game.stop();
        game = null;
        assertTrue(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c1", "s1", "Hero", "Knight", 10), cb)).isSuccess());
        assertFalse(call(cb -> Joyple.User.ReqeustUpdateGameCharacter(new JoypleGameCharacter("c1", "s1", "Hero", "Knight", 11), cb)).isSuccess());
    }
}
