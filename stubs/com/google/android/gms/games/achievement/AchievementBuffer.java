// Stand-in for Play Games v1 AchievementBuffer (com.google.android.gms.games.achievement): the
// loaded achievements, iterated by the caller.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }

    /** Nothing outside the list holds the achievements here. */
    public void release() {
    }
}
