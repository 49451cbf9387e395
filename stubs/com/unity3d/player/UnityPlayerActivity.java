// Stand-in for Unity's Android player activity (Unity's engine is served by no registry): only what
// this plug-in uses. Like Unity's own, it makes itself UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        // Unlike Unity's, no UnityPlayer view is created.
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
