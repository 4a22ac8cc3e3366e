// Stand-in for the Unity engine's player (Unity is not rebuilt here):
// each message to a game object is logged under the tag "Unity" as OBJECT.METHOD(MESSAGE).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
