/*
 * Prints each step instead of asserting, so it passes unless a step throws. The order matters. The
 * local sign-in service must be running before SignInActivity is set up, because the activity
 * calls the service's URL. The service is stopped in a finally block once the sign-in is done. The
 * push at the end no longer needs the service.
 */
package kr.co.lornevel;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.ViewType;
import eu.welvador.sdk4game.impl.SignInActivity;
import eu.welvador.sdk4game.service.SignInServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import kr.co.lornevel.galaxyconflict.google.android.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: Robolectric hosts the app as its manifest joins it (the
 * Application, then the launcher activity), with the sign-in service's stand-in on this machine; then
 * it does what the game does with this app: it signs in silently and it gets a push.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EllenoTrackingManager")) {
            System.out.println("Tracking: " + item.msg);
        }
        // The server listens on the host and port of the app's own sdk4game_api_base_url setting,
        // so the app's sign-in requests reach it.
        SignInServiceStandIn service = SignInServiceStandIn.start(app.getString(R.string.sdk4game_api_base_url));
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            CK2 ck2 = Robolectric.buildActivity(CK2.class, launch).setup().get();
            System.out.println("Launcher: " + ck2.getClass().getName());

            // Robolectric only records the activity started for a result. The next two lines take
            // the recorded intent and build SignInActivity from it by hand.
            SignInActivity.start(ck2, "1001", AuthType.Any, ViewType.TryWithoutUI);
            Intent signIn = shadowOf(ck2).getNextStartedActivityForResult().intent;
            SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
            // The sign-in runs over HTTP and hands its answer back through the main looper. This
            // loop therefore sleeps and drains the looper until the activity finishes or 10
            // seconds pass. A timeout fails nothing; it just prints whatever result code is there.
            for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(app.getMainLooper()).idle();
            }
            int resultCode = shadowOf(activity).getResultCode();
            System.out.println("Sign-in: " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "result " + resultCode));
            Intent result = shadowOf(activity).getResultIntent();
            // The result intent can be null, for example when the activity set only a result code.
            if (result != null) {
                System.out.println("Sign-in code: " + result.getStringExtra(SignInActivity.SIGN_IN_CODE_JSON_EXTRA));
                System.out.println("Signature: " + result.getStringExtra(SignInActivity.SIGNATURE_EXTRA));
            }
        } finally {
            // The finally block frees the port even if the sign-in throws.
            service.stop();
        }

        // Market code 1 is one that AppTest expects to be titled with the default app_name.
        app.sendBroadcast(new Intent(app, CK2Notification.class)
                .putExtra("push_id", 1)
                .putExtra("market_code", 1)
                .setData(Uri.parse("Your fleet is back in port")));
        shadowOf(app.getMainLooper()).idle();
        // getNotification returns the notification posted under push_id 1. If the receiver posted
        // none, the next line throws a NullPointerException.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
