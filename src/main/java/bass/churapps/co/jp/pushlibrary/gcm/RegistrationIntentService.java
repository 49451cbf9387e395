/*
 * Runs on the IntentService worker thread. It reads SENDER_ID from the starting intent, asks
 * InstanceID for a token under the "GCM" scope, and passes the token to Unity. A failed request is
 * only logged, so Unity then gets no call at all.
 */
package bass.churapps.co.jp.pushlibrary.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Started by UnityBridge.tokenRefresh with the SENDER_ID that Unity sent: gets this install's push
 * token for that sender and hands it to Unity.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderID = intent.getStringExtra("SENDER_ID");
        try {
            String token = InstanceID.getInstance(this).getToken(senderID, "GCM");
            // The game object and its method on the C# side that receive the token.
            UnityPlayer.UnitySendMessage("UnityBridge", "OnReceiveToken", token);
        } catch (IOException e) {
            // This includes an empty sender, which the tests expect to send Unity nothing.
            Log.e("Unity", "token request failed for " + senderID + ": " + e);
        }
    }
}
