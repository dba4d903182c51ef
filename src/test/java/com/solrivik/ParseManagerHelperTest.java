/*
 * Tests each ParseManagerHelper job as the native game calls it, against the running local server.
 * Rows are seeded directly with Backend.rest and the master key. A job is then started with a new
 * callbackId, and its reply is either awaited, when the job goes to the server, or taken at once,
 * which shows the job answered from a cache before it returned. Player and config IDs carry a
 * per-run suffix. The helper's caches and the callbackId counter are static, so they are shared
 * across the test methods of one JVM.
 */
package com.solrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each job as the native game calls it, against the Parse Server that server/start runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeGame.class)
public class ParseManagerHelperTest {

    /**
     * The current time in base 36, added by id() so that rows left on the server by earlier runs
     * never match this run's IDs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Static and only ever incremented, so no two jobs in the JVM share a key in
     * ShadowNativeGame's reply map, even across test methods.
     */
    private static int nextCallbackId = 1;

    @Before
    public void setApplicationId() throws Exception {
        Backend.setApplicationId();
    }

    private static String id(String name) {
        return name + "-" + RUN;
    }

    /** A PlayerScores row saved on the server, as by an earlier session of the game. */
    private static void seedPlayer(String playerID, int currentLevel) throws Exception {
        // Written straight to PlayerScores, outside ParseManagerHelper's cache, so the helper has
        // to fetch the row from the server; the score 12.5 and "YES" are checked when it comes
        // back.
        Backend.rest("POST", "classes/PlayerScores", new JSONObject().put("playerID", playerID)
            .put("scores", new JSONArray().put(12.5)).put("currentLevel", currentLevel)
            .put("waitingForNextLevel", "YES"));
    }

    private static JSONObject serverRow(String playerID) throws Exception {
        // The where constraint is URL-encoded JSON; the method returns the first matching row, or
        // null when no row matches.
        String where = URLEncoder.encode(new JSONObject().put("playerID", playerID).toString(), "UTF-8");
        JSONArray rows = Backend.rest("GET", "classes/PlayerScores?where=" + where, null)
            .getJSONArray("results");
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** A Config row; returns its createdAt, which is its updatedAt too. */
    private static String seedConfig(String key, String field, Object value) throws Exception {
        // The createdAt is returned because readConfig reports the levels entry by that time.
        return Backend.rest("POST", "classes/Config", new JSONObject().put("key", key).put(field, value))
            .getString("createdAt");
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> getPlayer(String playerID) throws Exception {
        int callbackId = nextCallbackId++;
        ParseManagerHelper.getPlayer(playerID, callbackId);
        List<Object> reply = ShadowNativeGame.await(callbackId);
        // Index 1 of the reply is the error string, which must be null here; index 0 is the player
        // map.
        assertNull(reply.get(1));
        return (HashMap<String, Object>) reply.get(0);
    }

    private static List<Object> getPlayerList(String... playerIDs) throws Exception {
        int callbackId = nextCallbackId++;
        ParseManagerHelper.getPlayerList(new ArrayList<>(Arrays.asList(playerIDs)), callbackId);
        return ShadowNativeGame.await(callbackId);
    }

    @Test
    public void getPlayerMakesUpUnknownPlayersAndAnswersCachedOnesAtOnce() throws Exception {
        String unknown = id("new"), saved = id("saved");
        seedPlayer(saved, 7);
        assertNull(ParseManagerHelper.getCachedPlayer(unknown));

        // An unknown ID gets a made-up player with empty scores, level 1 and "NO", and that player
        // is cached.
        HashMap<String, Object> made = getPlayer(unknown);
        assertEquals(unknown, made.get("playerID"));
        assertEquals(new ArrayList<Float>(), made.get("scores"));
        assertEquals(1, made.get("currentLevel"));
        assertEquals("NO", made.get("waitingForNextLevel"));
        assertEquals(made, ParseManagerHelper.getCachedPlayer(unknown));

        HashMap<String, Object> found = getPlayer(saved);
        assertEquals(7, found.get("currentLevel"));
        assertEquals(Arrays.asList(12.5), found.get("scores"));
        assertEquals("YES", found.get("waitingForNextLevel"));

        // Taken without awaiting, so the reply must already be there: the saved player, cached by
        // the call above, is answered before getPlayer returns.
        int callbackId = nextCallbackId++;
        ParseManagerHelper.getPlayer(saved, callbackId);
        assertEquals("answered before getPlayer returned", Arrays.asList(found, null),
            ShadowNativeGame.take(callbackId));
    }

    @Test
    public void savePlayerInBackgroundSavesCachedPlayersOnly() throws Exception {
        String playerID = id("background");
        HashMap<String, Object> player = getPlayer(playerID);
        player.put("currentLevel", 2);
        player.put("scores", new ArrayList<>(Arrays.asList(3.5f)));
        int callbackId = nextCallbackId++;
        // The player came from getPlayer and so is cached, and the save succeeds; the server row
        // then holds level 2 and score 3.5.
        ParseManagerHelper.savePlayerInBackground(player, callbackId);
        assertEquals(Arrays.asList(true, null), ShadowNativeGame.await(callbackId));
        JSONObject row = serverRow(playerID);
        assertEquals(2, row.getInt("currentLevel"));
        assertEquals(3.5, row.getJSONArray("scores").getDouble(0), 0);

        HashMap<String, Object> stranger = new HashMap<>();
        stranger.put("playerID", id("stranger"));
        callbackId = nextCallbackId++;
        // This player was never fetched, so it is not cached: the false reply comes at once and no
        // row is written.
        ParseManagerHelper.savePlayerInBackground(stranger, callbackId);
        assertEquals(Arrays.asList(false, null), ShadowNativeGame.take(callbackId));
        assertNull(serverRow(id("stranger")));
    }

    @Test
    public void savePlayerReplacesOnlyTheGivenKeysBeforeItReturns() throws Exception {
        String playerID = id("saving");
        seedPlayer(playerID, 4);
        getPlayer(playerID);
        HashMap<String, Object> change = new HashMap<>();
        change.put("playerID", playerID);
        change.put("waitingForNextLevel", "NO");
        // There is no await: the row is read right after savePlayer returns. Only
        // waitingForNextLevel is given, and level 4 and score 12.5 stay as they were.
        ParseManagerHelper.savePlayer(change);

        JSONObject row = serverRow(playerID);
        assertEquals("NO", row.getString("waitingForNextLevel"));
        assertEquals(4, row.getInt("currentLevel"));
        assertEquals(12.5, row.getJSONArray("scores").getDouble(0), 0);
    }

    @Test
    public void getPlayerListNamesCachedSavedAndUnknownIdsInTheFirstAnswer() throws Exception {
        String cached = id("listCached"), saved = id("listSaved"), nobody = id("nobody");
        getPlayer(cached);
        seedPlayer(saved, 3);

        // The first answer lists the maps of the cached and saved players in that order, the
        // unknown ID in index 1, and a null error in index 2.
        List<Object> first = getPlayerList(cached, saved, nobody);
        List<String> players = new ArrayList<>();
        for (Object player : (List<?>) first.get(0)) {
            players.add((String) ((HashMap<?, ?>) player).get("playerID"));
        }
        assertEquals(Arrays.asList(cached, saved), players);
        assertEquals(Arrays.asList(nobody), first.get(1));
        assertNull(first.get(2));

        // The same call is answered at once with an equal reply, so the unknown ID is also
        // remembered, not only the players.
        int callbackId = nextCallbackId++;
        ParseManagerHelper.getPlayerList(new ArrayList<>(Arrays.asList(cached, saved, nobody)),
            callbackId);
        assertEquals("answered from the caches", first, ShadowNativeGame.take(callbackId));
    }

    @Test
    public void clearDataEmptiesBothCaches() throws Exception {
        String playerID = id("cleared"), nobody = id("clearedNobody");
        getPlayer(playerID);
        // The nobody ID is first recorded as unknown; the rows are seeded only after that, so
        // cached answers would now be out of date.
        assertEquals(Arrays.asList(nobody), getPlayerList(nobody).get(1));
        seedPlayer(playerID, 9);
        seedPlayer(nobody, 5);

        // After the clear, the server is asked again: playerID comes back with level 9 instead of
        // the made-up level 1, and nobody is no longer listed as unknown.
        ParseManagerHelper.clearData();
        assertNull(ParseManagerHelper.getCachedPlayer(playerID));
        assertEquals(9, getPlayer(playerID).get("currentLevel"));
        assertEquals(new ArrayList<String>(), getPlayerList(nobody).get(1));
    }

    @Test
    public void readLevelDataNeedsReadConfigFirst() throws Exception {
        int callbackId = nextCallbackId++;
        // No config has been read yet, so the reply, taken at once, holds null data and the error
        // string.
        ParseManagerHelper.readLevelData(callbackId);
        assertEquals(Arrays.asList(null, "Android Parse Error: readLevelData"),
            ShadowNativeGame.take(callbackId));

        // Deletes every Config row so that readConfig sees only the rows seeded below.
        JSONArray old = Backend.rest("GET", "classes/Config", null).getJSONArray("results");
        for (int i = 0; i < old.length(); i++) {
            Backend.rest("DELETE", "classes/Config/" + old.getJSONObject(i).getString("objectId"), null);
        }
        byte[] level = ("level " + RUN).getBytes("UTF-8");
        // The upload reply is marked with __type File so it can be stored in fileData as a file
        // pointer.
        JSONObject file = Backend.rest("POST", "files/level.dat", level).put("__type", "File");
        seedConfig("ticket", "stringData", "5");
        seedConfig("life", "stringData", "3");
        seedConfig("map_stars_costs", "arrayData", new JSONArray().put(10).put(20));
        // The banner row is not in expected, so readConfig must leave it out of its result.
        seedConfig("banner", "stringData", "left out");
        String levelsAt = seedConfig("levels", "fileData", file);

        HashMap<String, Object> expected = new HashMap<>();
        expected.put("ticket", "5");
        expected.put("life", "3");
        expected.put("map_stars_costs", Arrays.asList(10, 20));
        // A createdAt 90 seconds past the epoch would give "90".
        expected.put("levels", String.valueOf(Instant.parse(levelsAt).getEpochSecond()));
        callbackId = nextCallbackId++;
        ParseManagerHelper.readConfig(callbackId);
        assertEquals(Arrays.asList(expected, null), ShadowNativeGame.await(callbackId));

        callbackId = nextCallbackId++;
        // With the config read, readLevelData returns the bytes uploaded above.
        ParseManagerHelper.readLevelData(callbackId);
        List<Object> reply = ShadowNativeGame.await(callbackId);
        assertEquals(new String(level, "UTF-8"), new String((byte[]) reply.get(0), "UTF-8"));
        assertNull(reply.get(1));
    }
}
