package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer (a host, not rebuilt here). It keeps the activity
 * that Unity runs in, and records and prints each message that the Java side sends to the game's
 * scripts.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {game object, method, argument}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        messages.add(new String[] {gameObject, method, argument});
        System.out.println("Unity message: " + gameObject + "." + method + "(\"" + argument + "\")");
    }
}
