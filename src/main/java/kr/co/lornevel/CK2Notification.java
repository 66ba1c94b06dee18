/*
 * Broadcast receiver that turns an incoming intent into a status-bar notification. onReceive reads
 * the message text from the intent's data string, plus the push_id and market_code extras. It acts
 * only when push_id is nonzero: it registers the notification channel on Android O and later,
 * builds a notification whose title depends on the market code, and posts it under that id.
 * Tapping the notification opens the CK2 activity.
 */
package kr.co.lornevel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import kr.co.lornevel.galaxyconflict.google.android.R;

public class CK2Notification extends BroadcastReceiver {

    String INTENT_ACTION = Intent.ACTION_BOOT_COMPLETED;

    public CK2Notification() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String msg = intent.getDataString();
        // A missing push_id defaults to 0, which the check below treats as nothing to show.
        int id = intent.getIntExtra("push_id", 0);
        Log.w("cocos2d-x", "onHandleIntent" + id + " " + msg);

        // A missing market_code defaults to 1, which selects the plain app_name title.
        int marketCode = intent.getIntExtra("market_code", 1);

        if (id != 0)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String NOTIFICATION_CHANNEL_ID = "astronest_channel_id";

            // Channels exist only from API 26; on older versions the builder simply ignores the
            // channel ID passed to it below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"Astro Notification",NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.setDescription("Channel description");
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

            Intent notificationIntent = new Intent(context, CK2.class);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this receiver
            // share one PendingIntent that opens CK2.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder.setSound(alarmSound);

            // Title depends on the store/region market code
            if(marketCode == 1|| marketCode == 2 || marketCode == 13 ) {
                // Every branch sets the same small icon. Codes 1, 2 and 13 use app_name; 10, 11
                // and 12 use app_name_jpn, app_name_rus and app_name_deu. Any other code falls
                // back to app_name, so market_code 11 shows app_name_rus and 5 shows app_name.
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setContentTitle(context.getString(R.string.app_name));
            }
            else if(marketCode == 10)
            {
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setContentTitle(context.getString(R.string.app_name_jpn));
            }
            else if(marketCode == 11)
            {
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setContentTitle(context.getString(R.string.app_name_rus));
            }
            else if(marketCode == 12)
            {
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setContentTitle(context.getString(R.string.app_name_deu));
            }
            else
            {
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setContentTitle(context.getString(R.string.app_name));
            }
            // msg is null when the intent carries no data URI, leaving the ticker and text empty.
            builder.setTicker(msg);
            builder.setContentText(msg);
            builder.setContentIntent(contentIntent);
            // The notification is dismissed once the user taps it.
            builder.setAutoCancel(true);
            // The pattern alternates off and on in milliseconds; on O and later the channel's own
            // vibration pattern applies instead.
            builder.setVibrate(new long[]{500, 500, 500, 500});

            // Posting again with the same push_id replaces the earlier notification instead of
            // adding a second one.
            notificationManager.notify(id, builder.build());
        }
    }
}
