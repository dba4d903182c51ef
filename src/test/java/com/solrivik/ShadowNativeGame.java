package com.solrivik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game: in the shipped game its C++ code implements ParseManagerHelper's
 * five native callbacks. This Robolectric shadow receives them instead, prints each reply and keeps
 * it under its callbackId until a caller takes it with {@link #await(int)}.
 */
@Implements(ParseManagerHelper.class)
public class ShadowNativeGame {

    private static final Map<Integer, List<Object>> replies = new HashMap<>();

    private static void reply(String callback, int callbackId, Object... values) {
        System.out.println(callback + " #" + callbackId + ": " + Arrays.deepToString(values));
        replies.put(callbackId, Arrays.asList(values));
    }

    @Implementation
    protected void getPlayerCallback(HashMap<String, Object> player, int callbackId,
        String errorString) {
        reply("getPlayerCallback", callbackId, player, errorString);
    }

    @Implementation
    protected void getPlayerListCallback(ArrayList<HashMap<String, Object>> players,
        ArrayList<String> playerIDList, int callbackId, String errorString) {
        reply("getPlayerListCallback", callbackId, players, playerIDList, errorString);
    }

    @Implementation
    protected void savePlayerInBackgroundCallback(boolean success, int callbackId,
        String errorString) {
        reply("savePlayerInBackgroundCallback", callbackId, success, errorString);
    }

    @Implementation
    protected void readConfigCallback(HashMap<String, Object> config, int callbackId,
        String errorString) {
        reply("readConfigCallback", callbackId, config, errorString);
    }

    @Implementation
    protected void readLevelDataCallback(byte[] data, int callbackId, String errorString) {
        reply("readLevelDataCallback", callbackId, data, errorString);
    }

    /** The reply that has already come for callbackId, taken out; null if none has. */
    public static List<Object> take(int callbackId) {
        return replies.remove(callbackId);
    }

    /** Idles the main looper, where the replies arrive, until callbackId's reply has come. */
    public static List<Object> await(int callbackId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!replies.containsKey(callbackId)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no reply for callback " + callbackId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return take(callbackId);
    }
}
