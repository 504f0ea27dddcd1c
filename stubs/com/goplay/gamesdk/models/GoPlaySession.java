// Stand-in for VTC's GoPlay SDK session model (com.goplay.gamesdk.models.GoPlaySession), which no
// registry serves: the signed-in GoPlay player's id and access token.
package com.goplay.gamesdk.models;

public class GoPlaySession {
    public String accessToken;
    public long userId;

    public GoPlaySession(long userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}
