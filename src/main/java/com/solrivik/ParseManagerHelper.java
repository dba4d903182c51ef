/*
 * Bridges a Parse backend to native code: player records from the PlayerScores class and key/value
 * rows from Config are fetched or saved. Each result goes to a native callback with the caller's
 * callback id and an error string that is null on success. Players are cached in a static map
 * keyed by player ID, and IDs known to have no record go in a second list, so repeat lookups skip
 * the network. setApplicationId must run before any query. readConfig stores the levels file
 * handle that readLevelData later downloads, so readLevelData only yields data after a readConfig
 * that saw a levels row.
 */
package com.solrivik;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ParseManagerHelper {

    // These strings must match the class + field names constants in the Parse.com dashboard.
    private static final String SPF_KEY_PLAYERID = "playerID";
    private static final String SPF_KEY_SCORES = "scores";
    private static final String SPF_KEY_CURRENTLEVEL = "currentLevel";
    private static final String SPF_KEY_WAITINGFORNEXTLEVEL = "waitingForNextLevel";
    private static final String SPF_KEY_KEY = "key";
    private static final String SPF_KEY_ARRAYDATA = "arrayData";
    private static final String SPF_KEY_FILEDATA = "fileData";
    private static final String TICKET_KEY = "ticket";
    private static final String LIFE_KEY = "life";
    private static final String MAP_STARS_COSTS_KEY = "map_stars_costs";
    private static final String LEVELS_KEY = "levels";
    private static final String SPF_KEY_ACCEPTED_TICKETS_FOR_LEVEL =
        "acceptedTickets";
    private static final String SPF_KEY_STRINGDATA = "stringData";
    private static final String SPF_CLASSNAME_SCORES = "PlayerScores";
    private static final String SPF_CLASSNAME_CONFIG = "Config";
    private static final String CALLBACK_ERROR = "Android Parse Error: ";
    /**
     * Player lookups in flight: each is added before findInBackground and removed in its done
     * callback, and cancelQueries cancels and empties the list. readConfig queries are never
     * added.
     */
    private static final ArrayList<ParseQuery<ParseObject>> queries =
        new ArrayList<ParseQuery<ParseObject>>();

    // A local cache of players, keyed by player ID.
    private static final HashMap<String, ParseObject> playersCache =
        new HashMap<String, ParseObject>();

    // A local cache of values that are known to not be current players, to assist in
    // getPlayerListCallback.
    private static final ArrayList<String> notPlayersCache = new ArrayList<String>();

    /**
     * Set by readConfig when it meets the levels row and read by readLevelData; null until then,
     * and kept across later readConfig calls that lack that row.
     */
    private static ParseFile pFile = null;

    /**
     * The local datastore is enabled before initialize, the order Parse needs; call this once
     * before any other method here.
     */
    public static void setApplicationId(String applicationID, String clientKey, Context context) {
        Parse.enableLocalDatastore(context);
        Parse.initialize(context, applicationID, clientKey);
    }

    /**
     * Only the two player caches are emptied; pending queries and pFile stay, and a query that
     * finishes afterwards will refill playersCache.
     */
    public static void clearData() {
        playersCache.clear();
        notPlayersCache.clear();
    }

    /**
     * Gives a new map of the cached record's fields, or null when the ID was never loaded; it
     * makes no network request.
     */
    public static HashMap<String, Object> getCachedPlayer(String playerID) {
        if (playersCache.containsKey(playerID)) {
            ParseObject pObject = playersCache.get(playerID);
            return playerToHashMap(pObject);
        }
        return null;
    }

    /**
     * A cache hit calls the native callback synchronously, before this method returns; a miss
     * queries in the background and calls back from done.
     */
    public static void getPlayer(String playerIDFinal, final int callbackIdFinal) {

        if (playersCache.containsKey(playerIDFinal)) {

            ParseObject pObject = playersCache.get(playerIDFinal);
            new ParseManagerHelper().getPlayerCallback(playerToHashMap(pObject), callbackIdFinal,
                null);
        } else {

            final ParseQuery<ParseObject> query = ParseQuery.getQuery(SPF_CLASSNAME_SCORES);
            // Tracked so cancelQueries can reach it while it is pending.
            queries.add(query);

            // Query for players with an exact match to player ID.
            query.whereEqualTo(SPF_KEY_PLAYERID, playerIDFinal);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> pObjects, ParseException e) {

                    // Removed first, whatever the outcome, so the list holds only pending queries.
                    queries.remove(query);

                    HashMap<String, Object> player;

                    // Nothing is cached on failure, so a later call for the same ID queries again.
                    if (e != null) {
                        new ParseManagerHelper().getPlayerCallback(null, callbackIdFinal,
                            CALLBACK_ERROR + "getPlayer");
                        return;
                    }

                    if (pObjects == null || pObjects.isEmpty()) {

                        // Not defined yet, make up the data.
                        ParseObject newAccount = new ParseObject(SPF_CLASSNAME_SCORES);
                        // The new record is only cached, not saved, with level 1 and an empty
                        // score list; it reaches Parse when savePlayer or savePlayerInBackground
                        // is later called for this ID, which works because both need a cached
                        // record.
                        newAccount.put(SPF_KEY_PLAYERID, playerIDFinal);
                        newAccount.put(SPF_KEY_SCORES, new ArrayList<Float>());
                        newAccount.put(SPF_KEY_CURRENTLEVEL, 1);
                        newAccount.put(SPF_KEY_WAITINGFORNEXTLEVEL, "NO");
                        player = playerToHashMap(newAccount);
                        playersCache.put(playerIDFinal, newAccount);
                    } else {

                        // Player found.
                        ParseObject pObject = pObjects.get(0);
                        // When several records share the ID, only the first one returned is used
                        // and cached.
                        player = playerToHashMap(pObject);
                        playersCache.put(playerIDFinal, pObject);
                    }

                    new ParseManagerHelper().getPlayerCallback(player, callbackIdFinal, null);
                }
            });

        }
    }

    /**
     * Sends found players and IDs without records through one native callback. Example: for [a, b,
     * c] with a cached, b in notPlayersCache and c unknown, the cache pass gives players [a] and
     * missing [b] and only c is queried; if Parse returns c, the callback gets players [a, c] and
     * missing [b].
     */
    public static void getPlayerList(final ArrayList<String> playerIDList,
        final int callbackIdFinal) {

        final ArrayList<HashMap<String, Object>> playersOut =
            new ArrayList<HashMap<String, Object>>();
        final ArrayList<String> notPlayersOut = new ArrayList<String>();

        // First hit both local caches to get as much data as we can.  Stash any non-cached ones in a
        // temporary array.
        final ArrayList<String> playerIDListTemp = new ArrayList<String>();
        for (String playerID : playerIDList) {
            if (playersCache.containsKey(playerID)) {
                playersOut.add(playerToHashMap(playersCache.get(playerID)));
            } else if (notPlayersCache.contains(playerID)) {
                notPlayersOut.add(playerID);
            } else {
                playerIDListTemp.add(playerID);
            }
        }

        // If the local cache knew about all of the playerIDList, then immediately return.
        if (playerIDListTemp.isEmpty()) {
            new ParseManagerHelper().getPlayerListCallback(playersOut, notPlayersOut,
                callbackIdFinal, null);
            return;
        }

        final ParseQuery<ParseObject> query = ParseQuery.getQuery(SPF_CLASSNAME_SCORES);
        // Tracked so cancelQueries can reach it while it is pending.
        queries.add(query);

        // Query for players with an exact match to the given player ID's.
        query.whereContainedIn(SPF_KEY_PLAYERID, playerIDListTemp);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> pObjects, ParseException e) {

                queries.remove(query);

                // On error the callback still receives what the caches supplied, plus the error
                // string; the queried IDs appear in neither list.
                if (e != null) {
                    new ParseManagerHelper().getPlayerListCallback(playersOut, notPlayersOut,
                        callbackIdFinal, CALLBACK_ERROR + "getPlayerList");
                    return;
                }

                // Process the players found in the query into the local cache.
                if (pObjects != null) {
                    for (ParseObject parseObject : pObjects) {
                        HashMap<String, Object> player = playerToHashMap(parseObject);
                        playersOut.add(player);

                        // Cached under the record's own playerID, which the whereContainedIn
                        // filter keeps within the requested IDs.
                        String playerID = (String) player.get(SPF_KEY_PLAYERID);
                        playersCache.put(playerID, parseObject);
                    }

                    // Any playerID's not found in the query have no data, so remember those in
                    // notPlayersCache.
                    for (String s : playerIDListTemp) {
                        // An ID counts as missing only when no returned record has put it in
                        // playersCache by this point.
                        if (!playersCache.containsKey(s)) {
                            // Answered in this call and remembered for later ones. Duplicates in
                            // the input can add the same ID twice.
                            notPlayersOut.add(s);
                            notPlayersCache.add(s);
                        }
                    }
                }

                // Also reached when Parse returns a null list, in which case the queried IDs
                // appear in neither list and no error is given.
                new ParseManagerHelper().getPlayerListCallback(playersOut, notPlayersOut,
                    callbackIdFinal, null);
            }
        });
    }

    /**
     * Save the player but do not return until done.
     */
    public static void savePlayer(HashMap<String, Object> playerData) {

        // Only a record already in playersCache, made or loaded by getPlayer or getPlayerList, is
        // saved; a map without playerID or an uncached ID makes the call do nothing.
        String playerID = (String) playerData.get(SPF_KEY_PLAYERID);
        if (playerID == null) {
            return;
        }

        // Update the data in the cached record.
        ParseObject playerRecord = playersCache.get(playerID);
        if (playerRecord != null) {

            // The cached record is changed before saving, so it keeps the new values even when the
            // save fails.
            copyHashMapInPlayer(playerData, playerRecord);

            // Attempt an update to Parse.
            try {
                // save blocks the calling thread for the network round trip; a failure is only
                // printed, and the caller is not told.
                playerRecord.save();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls back with true and a null error when saved, false with an error string when Parse
     * fails, and false with a null error when playerID is absent or not cached, so the two kinds
     * of failure can be told apart.
     */
    public static void savePlayerInBackground(HashMap<String, Object> playerData, final int callbackIdFinal) {
        boolean notFoundInBackground = true;

        String playerID = (String) playerData.get(SPF_KEY_PLAYERID);
        if (playerID != null) {

            // Update the data in the cached record.
            ParseObject playerRecord = playersCache.get(playerID);
            if (playerRecord != null) {

                copyHashMapInPlayer(playerData, playerRecord);

                // Attempt an update to Parse.
                playerRecord.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        new ParseManagerHelper().savePlayerInBackgroundCallback(e == null,
                            callbackIdFinal, e == null ? null :
                                CALLBACK_ERROR + "savePlayerInBackground");
                    }
                });
                // Cleared only once the save is queued, so the fallback below runs just for a
                // missing or uncached player.
                notFoundInBackground = false;
            }
        }

        if (notFoundInBackground) {

            // Couldn't find the player in the cache.
            new ParseManagerHelper().savePlayerInBackgroundCallback(false, callbackIdFinal, null);
        }
    }

    public static void readConfig(final int callbackIdFinal) {
        // Not added to queries, so cancelQueries cannot stop it.
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(SPF_CLASSNAME_CONFIG);
        // At most 1000 rows are returned; any rows beyond that are not read.
        query.setLimit(1000);
        // Query for config entries that have a key
        query.whereExists(SPF_KEY_KEY);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> pObjects, ParseException e) {
                HashMap<String, Object> config;

                if (e != null) {
                    new ParseManagerHelper().readConfigCallback(null, callbackIdFinal, CALLBACK_ERROR + "readConfig");
                    return;
                }

                config = new HashMap<String, Object>();
                if (pObjects != null) {
                    for (ParseObject parseObject : pObjects) {
                        String key = (String) parseObject.get(SPF_KEY_KEY);
                        // Only four keys are copied: ticket and life from stringData,
                        // map_stars_costs from arrayData, and levels as a timestamp; any other key
                        // is skipped, and a repeated key keeps the last row's value.
                        if(key.equals(TICKET_KEY)) {
                            config.put(key, parseObject.get(SPF_KEY_STRINGDATA));
                        } else if(key.equals(LIFE_KEY)) {
                            config.put(key, parseObject.get(SPF_KEY_STRINGDATA));
                        } else if(key.equals(MAP_STARS_COSTS_KEY)) {
                            config.put(key, parseObject.get(SPF_KEY_ARRAYDATA));
                        } else if(key.equals(LEVELS_KEY)) {
                            // The value is the row's last update time in whole seconds as a
                            // string, e.g. 1500000000123 ms gives "1500000000"; the file itself
                            // goes into pFile, not the map.
                            config.put(key, String.valueOf(parseObject.getUpdatedAt().getTime()/1000));
                            pFile = parseObject.getParseFile(SPF_KEY_FILEDATA);
                        }
                    }
                }

                new ParseManagerHelper().readConfigCallback(config, callbackIdFinal, null);
            }
        });
    }

    /**
     * Downloads the file that the last readConfig recorded; with none recorded it calls back with
     * null data and the error string before returning.
     */
    public static void readLevelData(final int callbackIdFinal) {
        if(pFile != null) {
            pFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        new ParseManagerHelper().readLevelDataCallback(data, callbackIdFinal, null);
                    } else {
                        new ParseManagerHelper().readLevelDataCallback(null, callbackIdFinal, CALLBACK_ERROR + "readLevelData");
                    }
                }
            });
        } else {
            new ParseManagerHelper().readLevelDataCallback(null, callbackIdFinal, CALLBACK_ERROR + "readLevelData");
        }
    }

    /**
     * Only player lookups are in the list, so readConfig and readLevelData work carries on.
     */
    public static void cancelQueries() {

        // Cancel any queries.
        for (final ParseQuery<ParseObject> query : queries) {
            query.cancel();
        }

        queries.clear();
    }

    /**
     * Copies every field name the object reports into a new map, with the values as Parse returns
     * them.
     */
    private static HashMap<String, Object> playerToHashMap(ParseObject parseObject) {
        HashMap<String, Object> playerData = new HashMap<String, Object>();
        Set<String> dataKeys = parseObject.keySet();
        for (String key : dataKeys) {
            playerData.put(key, parseObject.get(key));
        }
        return playerData;
    }

    private static ParseObject hashMapToPlayer(HashMap<String, Object> playerData) {
        // A new, unsaved PlayerScores object holding the map's fields.
        ParseObject newAccount = new ParseObject(SPF_CLASSNAME_SCORES);
        copyHashMapInPlayer(playerData, newAccount);
        return newAccount;
    }

    private static void copyHashMapInPlayer(HashMap<String, Object> playerData, ParseObject pObject) {
        Set<String> dataKeys = playerData.keySet();
        for (String key : dataKeys) {
            // Each key in the map replaces the stored value, while fields the map lacks stay on
            // the object.
            pObject.remove(key);
            pObject.put(key, playerData.get(key));
        }
    }

    /**
     * Implemented in native code; the static methods create a new instance for each call because
     * these are instance methods.
     */
    private native void getPlayerCallback(HashMap<String, Object> player, int callbackId,
        String errorString);

    /**
     * players holds the found records as maps, and playerIDList holds the IDs found to have no
     * record.
     */
    private native void getPlayerListCallback(ArrayList<HashMap<String, Object>> players,
        ArrayList<String> playerIDList, int callbackId, String errorString);

    private native void savePlayerInBackgroundCallback(boolean success, int callbackId,
        String errorString);

    private native void readConfigCallback(HashMap<String, Object> config, int callbackId,
        String errorString);

    private native void readLevelDataCallback(byte[] data, int callbackId,
                                              String errorString);

}
