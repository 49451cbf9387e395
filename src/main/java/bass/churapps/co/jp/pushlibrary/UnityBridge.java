/*
 * Unity activity that exposes notification features to C# code. receiveSenderID creates the
 * "updates" channel and starts RegistrationIntentService with the sender ID. sendLocalNotification
 * schedules an alarm that later broadcasts to ReceiveLocalNotification, keyed by the caller's id.
 * cancelLocalNotification removes the alarm for that id. A static reference set in onCreate lets
 * callers reach the running instance.
 */
package bass.churapps.co.jp.pushlibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import bass.churapps.co.jp.pushlibrary.gcm.RegistrationIntentService;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class UnityBridge extends UnityPlayerActivity
{
    /**
     * Holds the most recently created instance; null until onCreate has run.
     */
    private static UnityBridge gInstance = null;

    public static UnityBridge getCurrentActivity()
    {
        return gInstance;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        gInstance = this;
        Log.d("Unity","onCreate");
    }

    // Sender IDを受け取ったときの処理
    public void tokenRefresh(String senderID) {
        Log.e("Unity","tokenRefresh: " +senderID);

        // Android8.0対策
        createChannel();

        /* GCM Setup *********************************************************/
        //Unityから飛んてきたSenderID を元に、Android側でFCMのデバイストークンをUnityに返す処理
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The channel is created before registration starts, so notifications posted later on 8.0
        // and later have a channel to go to.
        intent.putExtra("SENDER_ID", senderID);
        startService(intent);
    }

    // Unity側(C#)から呼び出されるメソッド
    public void receiveSenderID(String senderID){
        // Goes through the static instance rather than this, so it depends on onCreate having
        // already set gInstance.
        getCurrentActivity().tokenRefresh(senderID);
    }

    private void createChannel() {
        // Shared with ReceiveLocalNotification, which posts to this same id.
        String channel_id = "updates";

        //Androidバージョンが8.0（O）以上の時に、Notification Channel の作成
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // stuff that requires API 26 here
            NotificationChannel channel = new NotificationChannel(
                    channel_id,
                    //設定画面でユーザーからチャンネルの存在が見えるが、隠すことも可。その時の名前。
                    "更新情報",
                    //重要度変更し定義可。
                    NotificationManager.IMPORTANCE_HIGH
            );
            // 補足内容。
            channel.setDescription("通知のチャンネルだよ！");

            // Get a NotificationManager instance.
            // channelを設定
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Calling this again for an existing "updates" channel leaves the channel's importance
            // as it is.
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void sendLocalNotification(int id,String message,int addSecond)
    {
        Log.e("UnityTest",message);

        //現在のActivityのContextを取得
        Activity activity = UnityPlayer.currentActivity;
        // The application context is used so the intent and alarm are not tied to the lifetime of
        // the activity.
        Context context = activity.getApplicationContext();

        //レシーバーに渡すintent
        Intent intent = new Intent(context, ReceiveLocalNotification.class);
        intent.putExtra("MESSAGE", message);
        // The id is also the PendingIntent request code below, giving each id its own alarm slot.
        intent.putExtra("NOTIFICATION_ID", id);

        //通知時間の設定
        Calendar calendar = Calendar.getInstance();
        // For example, addSecond = 60 sets the trigger about one minute after now; a negative
        // value gives a time already past.
        calendar.setTimeInMillis(System.currentTimeMillis());

        //addSecond秒後に設定
        calendar.add(Calendar.SECOND,addSecond);

        System.out.println(calendar.toString());
        //アラーム設定
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP can wake the device; setting an alarm for a matching PendingIntent replaces
        // the earlier alarm for it.
        alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

    }

    public void cancelLocalNotification(int id)
    {

        Log.e("UnityTest","cancelLocalNotification");
        //現在のActivityのContextを取得
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, ReceiveLocalNotification.class);

        // Intent matching ignores extras, so this receiver intent with request code id refers to
        // the same slot that sendLocalNotification used for that id.
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(sender);
        // Cancels the PendingIntent itself as well as its alarm.
        sender.cancel();

    }


}
