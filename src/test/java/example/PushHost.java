/*
 * The game's part for push, with Robolectric as Android: the push provider starts
 * with the app, the game is launched from a push, sets its push callback, registers for push in
 * the global and CN regions, gets an FCM notification and taps it, and a new FCM token goes to the
 * SDK's server (a small server on 127.0.0.1).
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import com.alipush.PushClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.sdk.push.XDGPush;
import com.xd.sdk.push.delegate.LauncherPushDataParser;
import com.xd.sdk.push.global.delegate.*;
import com.xd.sdk.push.isc.IscPushService;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/**
 * Drives the push flow in a fixed order: a launch from a push, global registration, CN
 * registration and a CN tap, then an FCM message, its tap and a new token. Later steps run on
 * whatever SDK state the earlier initWithConfig calls left.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHost {
  /** The game's launcher activity. */
  public static class GameActivity extends Activity {}

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName launcher = new ComponentName(app, GameActivity.class);
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    // Registering GameActivity with a MAIN/LAUNCHER filter makes package manager queries for this
    // app's launcher activity resolve to it.
    pm.addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(launcher, filter);
    // App start: Android creates the manifest's provider with the Application as its context.
    new LauncherPushDataParser().attachInfo(app, app.getPackageManager()
        .resolveContentProvider("com.xd.intl.common.launcherpushdataparser", 0));
    // The extras carry a push's type, title, summary and JSON extras, as a launch from a tapped
    // push would. The activity is built only after the provider is attached.
    Intent launch = new Intent(app, GameActivity.class)
        .putExtra("notification_type", "auxiliary_push").putExtra("title", "Event")
        .putExtra("summary", "Starts now").putExtra("extraMap", "{\"page\":\"event\"}");
    Activity game = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
    System.out.println("latest push data: " + XDGPush.getLatestPushData());

    // The server's handler runs on the server's own thread while this test polls, so the list is a
    // thread-safe copy-on-write one.
    List<String> received = new CopyOnWriteArrayList<>();
    // Port 0 lets the system pick a free port, which is read back below for the server URL;
    // backlog 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestURI() + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Length -1 sends a 200 with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    XDConfig global = new XDConfig();
    global.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    XDGSDK.initWithConfig(game, global, null);
    XDGPush.setPushCallback((title, body, extras) ->
        System.out.println("push callback: " + title + " / " + body + " / " + extras));
    IscPushService.init(game);
    // blockingGet waits for the registration, so the token is printed before the region changes.
    System.out.println("global token: " + IscPushService.registerPush(game).blockingGet());

    XDConfig cn = new XDConfig();
    cn.setRegionType(XDConfig.REGION_TYPE_CN);
    XDGSDK.initWithConfig(game, cn, null);
    IscPushService.init(game);
    System.out.println("CN token: " + IscPushService.registerPush(game).blockingGet());
    // A second callback, set once the CN region is active and ahead of the CN tap below.
    XDGPush.setPushCallback((title, body, extras) ->
        System.out.println("CN push callback: " + title + " / " + body + " / " + extras));
    // Plays the vendor's notification tap; PushClient forwards it only if an opened listener has
    // been set.
    PushClient.getInstance().notificationOpened("Gift", "Claim it", "{\"gift\":\"1\"}");
    // Back to the global region before the FCM part.
    XDGSDK.initWithConfig(game, global, null);

    XDFirebaseMessagingService fcm =
        Robolectric.buildService(XDFirebaseMessagingService.class).create().get();
    // The keys follow RemoteMessage's layout: the gcm.notification.* fields form the notification,
    // and page, under neither google. nor gcm., becomes the only data entry.
    Bundle message = new Bundle();
    message.putString("google.message_id", "0:1");
    message.putString("gcm.notification.title", "News");
    message.putString("gcm.notification.body", "Patch 1.1 is out");
    message.putString("gcm.notification.color", "#3366FF");
    message.putString("page", "news");
    fcm.onMessageReceived(new RemoteMessage(message));
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    Notification posted = notifications.getNotification(0);
    // The mask drops the alpha byte, so a color of 0xFF3366FF prints as #3366FF.
    System.out.printf("notification posted: channel=%s title=%s text=%s color=#%06X%n", posted.getChannelId(),
        posted.extras.getCharSequence(Notification.EXTRA_TITLE),
        posted.extras.getCharSequence(Notification.EXTRA_TEXT), posted.color & 0xFFFFFF);
    // The saved intent is the one inside the notification's PendingIntent. startCommand(0, 1)
    // delivers it with no flags and start id 1, as a tap would.
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    Robolectric.buildService(FcmNotificationService.class, tap).create().startCommand(0, 1);
    System.out.println("notifications left after the tap: " + notifications.size());

    fcm.onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
    // Polls for at most 250 × 20 ms = 5 s and stops at the first request. Each round idles the
    // main looper so that work posted there runs.
    for (int i = 0; i < 250 && received.isEmpty(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("server received: " + received);
    server.stop(0);
  }
}
