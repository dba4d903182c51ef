/*
 * Runs the native game's sequence of ParseManagerHelper calls against the local Parse Server: it
 * reads the config, then the level data, fetches each player named in -Dplayers, raises the first
 * player's level by one and saves it, then fetches the whole list. Each call gets a new callbackId
 * and waits on ShadowNativeGame.await before the next call starts, so the printed replies come out
 * in call order.
 */
package com.solrivik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: does the native game's part against the local Parse Server and prints each reply.
 * Not run by a plain mvn test; run it with: mvn test -Dtest=NativeGameExample -Dplayers=ID1,ID2
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeGame.class)
public class NativeGameExample {

    @Test
    @SuppressWarnings("unchecked")
    public void play() throws Exception {
        String players = Objects.requireNonNull(System.getProperty("players"), "-Dplayers=ID1,ID2");
        ArrayList<String> playerIDs = new ArrayList<>(Arrays.asList(players.split(",")));
        // Pre-incremented before each call, so the ids run 1, 2, 3 and so on, and every reply is
        // kept under its own key.
        int callbackId = 0;
        Backend.setApplicationId();

        ParseManagerHelper.readConfig(++callbackId);
        ShadowNativeGame.await(callbackId);
        // Comes after readConfig's reply, because readLevelData answers with an error when no
        // config has been read.
        ParseManagerHelper.readLevelData(++callbackId);
        ShadowNativeGame.await(callbackId);

        HashMap<String, Object> first = null;
        for (String playerID : playerIDs) {
            ParseManagerHelper.getPlayer(playerID, ++callbackId);
            HashMap<String, Object> player =
                (HashMap<String, Object>) ShadowNativeGame.await(callbackId).get(0);
            first = first == null ? player : first;
        }
        // Only the first fetched player is changed; a currentLevel of 7 is saved as 8.
        first.put("currentLevel", ((Number) first.get("currentLevel")).intValue() + 1);
        ParseManagerHelper.savePlayerInBackground(first, ++callbackId);
        ShadowNativeGame.await(callbackId);

        ParseManagerHelper.getPlayerList(playerIDs, ++callbackId);
        ShadowNativeGame.await(callbackId);
    }
}
