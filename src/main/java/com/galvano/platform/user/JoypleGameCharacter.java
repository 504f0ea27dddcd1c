/*
 * Holds one game character's identity and attributes, plus an extra-info string that can be set
 * after construction, and compares itself field by field with another character or with a
 * JoypleGameCharacterInfo record. The two package-private comparison methods treat a null field on
 * the other side as an empty string. JoypleUserImpl uses them to decide whether a character update
 * needs to reach the server.
 */
package com.galvano.platform.user;

import androidx.annotation.NonNull;

import com.galvano.platform.account.model.JoypleGameCharacterInfo;

public class JoypleGameCharacter {

    private final String mCharacterId;
    private final String mServerId;
    private final String mName;
    private final String mJob;
    private final int mLevel;
    /**
     * Starts as an empty string so that a character whose extra info was never set compares equal
     * to one whose extra info is null or empty.
     */
    private String mExtraInfo = "";

    /**
     * Extra info is not a constructor argument; it keeps its empty default until setExtraInfo is
     * called.
     */
    public JoypleGameCharacter(@NonNull String characterId, @NonNull String serverId, @NonNull String name, @NonNull String job, int level){
        this.mCharacterId = characterId;
        this.mServerId = serverId;
        this.mName = name;
        this.mJob = job;
        this.mLevel = level;
    }

    public String getCharacterId() {
        return mCharacterId;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public String getJob() {
        return mJob;
    }

    public int getLevel() {
        return mLevel;
    }

    public String getName() {
        return mName;
    }

    public String getServerId() {
        return mServerId;
    }

    /**
     * True only when all six fields match, with level compared by value. Null strings on the other
     * character are turned into "", so this name "" against another name null counts as equal. A
     * null argument gives false.
     */
    boolean isEqulCharacter(JoypleGameCharacter otherCharacter){
        if(otherCharacter == null){
            return false;
        }

        String a_CharacterId = otherCharacter.getCharacterId() == null ? "" : otherCharacter.getCharacterId();
        String a_ServerId = otherCharacter.getServerId() == null ? "" : otherCharacter.getServerId();
        String a_Name = otherCharacter.getName() == null ? "" : otherCharacter.getName();
        String a_Job = otherCharacter.getJob() == null ? "" : otherCharacter.getJob();
        String a_ExtraInfo = otherCharacter.getExtraInfo() == null ? "" : otherCharacter.getExtraInfo();

        boolean isEqulCharacterId = mCharacterId.equals(a_CharacterId);
        boolean isEqulServerId = mServerId.equals(a_ServerId);
        boolean isEqulName = mName.equals(a_Name);
        boolean isEqulJob = mJob.equals(a_Job);
        boolean isEqulExtraInfo = mExtraInfo.equals(a_ExtraInfo);
        boolean isEqulLevel = mLevel == otherCharacter.getLevel();

        return isEqulCharacterId && isEqulServerId && isEqulName && isEqulJob && isEqulExtraInfo && isEqulLevel;
    }

    /**
     * Applies the same six-field rule to a server-side record, so JoypleUserImpl can tell whether
     * the profile already holds these exact values.
     */
    boolean isEqulCharacter(JoypleGameCharacterInfo joypleGameCharacterInfo){
        if(joypleGameCharacterInfo == null){
            return false;
        }

        String a_CharacterId = joypleGameCharacterInfo.getCharacterId() == null ? "" : joypleGameCharacterInfo.getCharacterId();
        String a_ServerId = joypleGameCharacterInfo.getServerId() == null ? "" : joypleGameCharacterInfo.getServerId();
        String a_Name = joypleGameCharacterInfo.getName() == null ? "" : joypleGameCharacterInfo.getName();
        String a_Job = joypleGameCharacterInfo.getJob() == null ? "" : joypleGameCharacterInfo.getJob();
        String a_ExtraInfo = joypleGameCharacterInfo.getExtraInfo() == null ? "" : joypleGameCharacterInfo.getExtraInfo();

        boolean isEqulCharacterId = mCharacterId.equals(a_CharacterId);
        boolean isEqulServerId = mServerId.equals(a_ServerId);
        boolean isEqulName = mName.equals(a_Name);
        boolean isEqulJob = mJob.equals(a_Job);
        boolean isEqulExtraInfo = mExtraInfo.equals(a_ExtraInfo);
        boolean isEqulLevel = mLevel == joypleGameCharacterInfo.getLevel();

        return isEqulCharacterId && isEqulServerId && isEqulName && isEqulJob && isEqulExtraInfo && isEqulLevel;
    }

    /**
     * Extra info is the only field that can change, and it takes part in both equality checks, so
     * changing it makes the next update call go to the server again.
     */
    public void setExtraInfo(String extraInfo) {
        this.mExtraInfo = extraInfo;
    }
}
