// Stand-in for Unity's Android player (Unity's engine is served by no registry): only the members
// this plug-in calls. UnitySendMessage logs what would reach the game's C# side.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
