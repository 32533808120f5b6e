/*
 * Runs XDFirebaseMessagingService and FcmNotificationService under Robolectric against a local
 * HTTP server. The server records the body of every POST and answers any other request with a 2x2
 * PNG, using status as the reply code so a test can force failures. Received messages become
 * notifications, and open replays their content intents so that taps reach the push callback,
 * which collects into opened. await polls while idling the main looper, because picture downloads
 * and token posts finish on other threads.
 */
package com.xd.sdk.push.global.delegate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Color;
import android.os.*;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.xd.intl.common.*;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.sdk.push.XDGPush;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class XDFirebaseMessagingServiceTest {
  /**
   * Written by the server's thread and read by the test, hence the copy-on-write list.
   */
  private final List<String> posts = new CopyOnWriteArrayList<>();
  private final List<Object> opened = new ArrayList<>();
  /**
   * Volatile because the server thread reads it when replying.
   */
  private volatile int status = 200;
  private HttpServer server;
  private XDFirebaseMessagingService service;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which serverUrl reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      if (exchange.getRequestMethod().equals("POST")) {
        posts.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      } else {
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
      }
      // -1 tells the server there is no body, which is the case for POST replies. Otherwise the
      // PNG's exact length is sent.
      exchange.sendResponseHeaders(status, png.size() == 0 ? -1 : png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    // Drops a config left by an earlier test, so nothing points at a stopped server.
    XDConfigManager.getInstance().setXdConfig(null);
    service = Robolectric.buildService(XDFirebaseMessagingService.class).create().get();
    notifications = shadowOf(service.getSystemService(NotificationManager.class));
    XDGPush.setPushCallback((title, body, extras) -> opened.addAll(Arrays.asList(title, body, extras)));
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String serverUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private static RemoteMessage message(String... extras) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < extras.length; i += 2) bundle.putString(extras[i], extras[i + 1]);
    return new RemoteMessage(bundle);
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 250 rounds of 20 ms, about 5 seconds. On timeout it returns quietly and leaves the
    // following assert to fail.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static boolean logged(String prefix) {
    return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(prefix));
  }

  private void init() {
    XDConfig config = new XDConfig();
    config.setServerUrl(serverUrl());
    XDGSDK.initWithConfig(Robolectric.buildActivity(Activity.class).create().get(), config, null);
  }

  /**
   * startCommand delivers the tap intent as if the notification had been pressed.
   */
  private void open(Intent intent) {
    Robolectric.buildService(FcmNotificationService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void notificationMessageIsPostedWithPicture() throws Exception {
    service.onMessageReceived(message("gcm.notification.title", "T", "gcm.notification.body", "B",
        "gcm.notification.color", "#FF0000", "gcm.notification.image", serverUrl() + "/p.png"));
    await(() -> notifications.size() > 0);
    Notification n = notifications.getAllNotifications().get(0);
    assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // #FF0000 must become Color.RED, and the picture from the local server must become the large
    // icon.
    assertEquals(Color.RED, n.color);
    assertNotNull(n.getLargeIcon());
  }

  @Test
  public void tapReachesPushCallbackAndCancelsNotification() {
    service.onMessageReceived(message("gcm.notification.title", "T", "gcm.notification.body", "B", "k", "v"));
    // Without a picture the notification is already posted here, so no await is needed.
    Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
    assertEquals(FcmNotificationService.class.getName(), tap.getComponent().getClassName());
    open(tap);
    // The extra key k arrives as the extras map, and the tap cancels the notification.
    assertEquals(Arrays.asList("T", "B", Collections.singletonMap("k", "v")), opened);
    assertEquals(0, notifications.size());
  }

  @Test
  public void recreatedServiceKeepsEarlierNotificationAndTapsCarryTheirOwnExtras() {
    service.onMessageReceived(message("gcm.notification.title", "T1", "k", "v1"));
    // A second service instance must not replace the first notification.
    Robolectric.buildService(XDFirebaseMessagingService.class).create().get()
        .onMessageReceived(message("gcm.notification.title", "T2", "k", "v2"));
    assertEquals(2, notifications.size());
    for (Notification n : notifications.getAllNotifications()) open(shadowOf(n.contentIntent).getSavedIntent());
    // Compared as sets because order is not fixed. Neither message has a body, so "" appears once.
    assertEquals(new HashSet<>(Arrays.asList("T1", "T2", "", Collections.singletonMap("k", "v1"),
        Collections.singletonMap("k", "v2"))), new HashSet<>(opened));
    assertEquals(0, notifications.size());
  }

  @Test
  public void newTokenReachesAppsFlyerAndServer() throws Exception {
    init();
    service.onNewToken("tok");
    await(() -> !posts.isEmpty());
    // The token is sent as a FIREBASE device preference and also handed to AppsFlyer as the
    // uninstall token.
    assertEquals("{\"deviceInfo\":{\"pushType\":\"FIREBASE\",\"pushToken\":\"tok\"}}", posts.get(0));
    assertTrue(logged("updateServerUninstallToken tok"));
  }

  @Test
  public void onlyNotificationMessagesPostAndFailedPictureIsLeftOut() throws Exception {
    // An AppsFlyer uninstall-tracking message and a message without notification fields post
    // nothing.
    service.onMessageReceived(message("af-uinstall-tracking", "1", "gcm.notification.title", "T"));
    service.onMessageReceived(message("k", "v"));
    assertEquals(0, notifications.size());
    int closedPort;
    // The socket closes on leaving the block, so the port refuses connections and the picture
    // download fails.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    service.onMessageReceived(message("gcm.notification.title", "T",
        "gcm.notification.image", "http://127.0.0.1:" + closedPort + "/p.png"));
    await(() -> notifications.size() > 0);
    // The notification still appears, only without a large icon.
    assertNull(notifications.getAllNotifications().get(0).getLargeIcon());
  }

  @Test
  public void malformedExtrasGiveNullMapAndNullCallbackIsIgnored() {
    // Passing null is ignored and the earlier callback stays, so opened still fills; unparsable
    // extras give a null map.
    XDGPush.setPushCallback(null);
    open(new Intent(service, FcmNotificationService.class).setAction(FcmNotificationService.ACTION_OPEN)
        .putExtra("title", "T").putExtra("summary", "B").putExtra("extrasMap", "not json"));
    assertEquals(Arrays.asList("T", "B", null), opened);
  }

  @Test
  public void noTokenSentBeforeInitAndServerErrorReachesFailure() throws Exception {
    // Forces the core uninitialized while a config with the server URL is present.
    Field initialized = XDCommonCore.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.set(XDCommonCore.Companion.getInstance(), false);
    XDConfig config = new XDConfig();
    config.setServerUrl(serverUrl());
    XDConfigManager.getInstance().setXdConfig(config);
    // Before init, no token is posted.
    service.onNewToken("early");
    // Later replies are errors, so the late token's post is still recorded but logs a failure.
    status = 500;
    init();
    service.onNewToken("late");
    await(() -> logged("updateDevicePreferencesOnNewToken failure"));
    // Exactly one post, the late one, because the early token was never sent.
    assertEquals(1, posts.size());
    assertTrue(posts.get(0).contains("late"));
    assertTrue(logged("updateDevicePreferencesOnNewToken failure"));
  }
}
