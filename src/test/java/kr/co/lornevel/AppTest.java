/*
 * Checks under Robolectric how the manifest wires the app together: the Application class starts
 * tracking, the launcher opens CK2, and the CK2Notification receiver turns a push broadcast into a
 * notification. A push intent carries push_id and market_code extras and puts the message in its
 * data Uri. The market code chooses the notification title, and push_id is the id the notification
 * is posted under. The two helpers at the end build such an intent and fetch the notification
 * manager.
 */
package kr.co.lornevel;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elleno.asotracking.EllenoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import kr.co.lornevel.galaxyconflict.google.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartStartsTracking() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the Application that the manifest names, so this checks that the
        // manifest declares EllenoApplication or a subclass of it.
        assertTrue(app instanceof EllenoApplication);
        boolean trackingStarted = false;
        // The start of tracking is seen only through the log: a message under this tag that begins
        // with "tracking started".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EllenoTrackingManager")) {
            trackingStarted |= item.msg.startsWith("tracking started");
        }
        assertTrue(trackingStarted);
    }

    @Test
    public void launcherOpensCK2() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher filter, and it must name CK2.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CK2.class.getName(), launch.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so this fails if CK2 throws
        // while starting.
        assertNotNull(Robolectric.buildActivity(CK2.class, launch).setup().get());
    }

    @Test
    public void pushBecomesNotificationTitledByMarketCode() {
        Context context = RuntimeEnvironment.getApplication();
        // Pairs of market code and expected title. Codes 10, 11 and 12 pick localized names, while
        // 1 and 7 both expect app_name, so a code without its own title must fall back to the
        // default.
        int[][] titles = {
                {1, R.string.app_name}, {10, R.string.app_name_jpn}, {11, R.string.app_name_rus},
                {12, R.string.app_name_deu}, {7, R.string.app_name}};
        for (int[] title : titles) {
            // The notification is looked up under push_id, so the ids 101, 110, 111, 112 and 107
            // keep each round's notification apart from the earlier ones.
            int pushId = 100 + title[0];
            context.sendBroadcast(push(context, pushId, title[0], "Fleet ready"));
            // Draining the main looper delivers the broadcast before the notification is read.
            shadowOf(context.getMainLooper()).idle();

            Notification notification = shadowOf(notificationManager(context)).getNotification(pushId);
            assertEquals(context.getString(title[1]), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Fleet ready", notification.extras.getString(Notification.EXTRA_TEXT));
            // The PendingIntent's saved Intent is what a tap would send, and it must open CK2.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(CK2.class.getName(), tap.getComponent().getClassName());
        }
    }

    @Test
    public void pushWithoutIdPostsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // Two pushes that must post nothing: one with push_id 0, and one with no push_id extra at
        // all.
        context.sendBroadcast(push(context, 0, 1, "Fleet ready"));
        context.sendBroadcast(new Intent(context, CK2Notification.class).setData(Uri.parse("Fleet ready")));
        shadowOf(context.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager(context)).size());
    }

    private static Intent push(Context context, int pushId, int marketCode, String message) {
        return new Intent(context, CK2Notification.class)
                .putExtra("push_id", pushId)
                .putExtra("market_code", marketCode)
                .setData(Uri.parse(message));
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
