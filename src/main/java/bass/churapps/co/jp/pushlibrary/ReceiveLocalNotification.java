/*
 * Turns an alarm broadcast scheduled by UnityBridge.sendLocalNotification into a visible
 * notification. It reads the "MESSAGE" and "NOTIFICATION_ID" extras, builds a notification whose
 * tap reopens UnityBridge, and posts it under that id. On Android 8.0 and later the notification
 * is bound to the "updates" channel, which UnityBridge.createChannel registers; older versions
 * skip the channel.
 */
package bass.churapps.co.jp.pushlibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class ReceiveLocalNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Tapping the notification opens the Unity activity itself, not a separate screen.
        Intent activityIntent = new Intent(context, UnityBridge.class);

        // Must match the channel id registered in UnityBridge.createChannel; on 8.0 and later a
        // notification posted to a channel that was never created is not shown.
        String channel_id =  "updates";

        String message   = intent.getStringExtra("MESSAGE");
        // Falls back to 0 when the extra is missing; the same id is used as the alarm request code
        // when scheduling, and notify() below replaces any notification already shown with that
        // id.
        int id  = intent.getIntExtra("NOTIFICATION_ID",0);

        //通知を出力したことをログに残す
        Log.e("LocalNotification",message);

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, refreshed on each call; activityIntent carries no extras, so taps cannot
        // tell notifications apart. CLEAR_TOP brings an existing UnityBridge forward and closes
        // activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // stuff that requires API 26 here
            Log.d("Unity","onReceive Oreo");
            // If building fails here, the exception is only logged and notify() still runs with
            // whatever the builder already holds.
            try{
                //通知の内容を変更したいのであれば、こっち
                notificationBuilder.setContentIntent(pendingIntent)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(message)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources() , R.drawable.notification_icon))
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setTicker(message)
                        .setAutoCancel(true)
                        .setChannelId(channel_id)
                        .setSmallIcon(R.drawable.notification_material_icon)
                        .setColor(Color.rgb(125, 125, 125))
                        ;
            }catch(Exception e)
            {
                Log.d("Unity","onReceive Oreo Error : "+e);
            }

        }else {
            Log.d("Unity","onReceive");
            notificationBuilder.setContentIntent(pendingIntent)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources() , R.drawable.notification_icon))
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setTicker(message)
                    .setAutoCancel(true);
                    // If you want to switch the small icon in Lollipop, you may use
                    // setColor method
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        notificationBuilder.setSmallIcon(R.drawable.notification_material_icon);
                        // From Lollipop on, this color tints the background behind the small icon.
                        notificationBuilder.setColor(Color.rgb(125,125,125));
                    } else {
                        notificationBuilder.setSmallIcon(R.drawable.notification_material_icon);
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        notificationBuilder.setChannelId(channel_id);
                    }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already shown updates that notification rather than adding a
        // second one.
        notificationManager.notify(id, notificationBuilder.build());
        Log.d("Unity","onReceive End");
    }
}
