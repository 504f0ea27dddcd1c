// Stand-in for Play Games v1 Player (com.google.android.gms.games.Player): the signed-in player,
// of whom the project's code reads nothing.
package com.google.android.gms.games;

public interface Player {
}
