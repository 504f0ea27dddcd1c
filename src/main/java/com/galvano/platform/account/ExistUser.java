package com.galvano.platform.account;

/**
 * Answer of Joyple.Auth.CheckExistUserWithJdid: whether this device id already has a game
 * account (the server's game_exists).
 */
public class ExistUser {

    private final boolean mIsExist;

    public ExistUser(boolean isExist) {
        mIsExist = isExist;
    }

    public boolean isExist() {
        return mIsExist;
    }
}
