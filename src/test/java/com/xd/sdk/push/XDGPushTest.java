/*
 * Checks how push data reaches XDGPush, covering three paths. Launches of the launcher activity
 * with notification extras are parsed into the latest push data. Region-specific push registration
 * yields tokens. An opened CN notification reaches the push callback. setUp clears stored data,
 * registers Launcher as the package's MAIN/LAUNCHER activity, and attaches the
 * LauncherPushDataParser provider so it can watch activity launches.
 */
package com.xd.sdk.push;

import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import com.alipush.PushClient;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.sdk.push.delegate.LauncherPushDataParser;
import com.xd.sdk.push.isc.IscPushService;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class XDGPushTest {
  public static class Launcher extends Activity {}

  private final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Clears data kept from earlier tests.
    XDPushCore.Companion.getInstance().setLatestPushData(null);
    ComponentName launcher = new ComponentName(app, Launcher.class);
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(launcher, filter);
    // As Android does at app start: Robolectric's setupContentProvider hands the provider a base
    // context, not the Application.
    new LauncherPushDataParser().attachInfo(app, app.getPackageManager()
        .resolveContentProvider("com.xd.intl.common.launcherpushdataparser", 0));
  }

  private static void launch(Class<? extends Activity> activity, String... extras) {
    Intent intent = new Intent();
    // Extras alternate key and value, so an odd count would run past the array.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    Robolectric.buildActivity(activity, intent).create();
  }

  private static void init(String region) {
    XDConfig config = new XDConfig();
    config.setRegionType(region);
    XDGSDK.initWithConfig(Robolectric.buildActivity(Activity.class).create().get(), config, null);
  }

  @Test
  public void auxiliaryPushLaunchStoresAllThreeKeys() {
    // A missing summary and extraMap are stored as empty strings, so all three keys are present.
    launch(Launcher.class, "notification_type", "auxiliary_push", "title", "T");
    Map<String, String> expected = new HashMap<>();
    expected.put("title", "T");
    expected.put("summary", "");
    expected.put("extraMap", "");
    assertEquals(expected, XDGPush.getLatestPushData());
  }

  @Test
  public void listenerWaitsForLauncherThenFcmLaunchStoresExtraMap() {
    // The launched activity is not the launcher, so nothing is stored.
    launch(Activity.class, "notification_type", "auxiliary_push");
    assertNull(XDGPush.getLatestPushData());
    // A launch with google.message_id is taken as FCM: google.message_id and from are left out,
    // and the remaining extras become the extraMap JSON.
    launch(Launcher.class, "google.message_id", "m1", "from", "s", "k", "v");
    Map<String, String> fcm = singletonMap("extraMap", "{\"k\":\"v\"}");
    assertEquals(fcm, XDGPush.getLatestPushData());
    // A later auxiliary launch does not replace the FCM data.
    launch(Launcher.class, "notification_type", "auxiliary_push");
    assertEquals(fcm, XDGPush.getLatestPushData());
  }

  @Test
  public void iscPushServiceRegistersGlobalAndCn() {
    init(XDConfig.REGION_TYPE_GLOBAL);
    IscPushService.init(app);
    String fcm = IscPushService.registerPush(app).blockingGet();
    // Global registration also creates the general notifications channel.
    assertEquals("Push Notifications", app.getSystemService(NotificationManager.class)
        .getNotificationChannel("xd_general_notifications").getName());
    init(XDConfig.REGION_TYPE_CN);
    IscPushService.init(app);
    String cn = IscPushService.registerPush(app).blockingGet();
    // Both regions must give a non-empty token, and the two tokens must differ.
    assertFalse(fcm.isEmpty() || cn.isEmpty() || fcm.equals(cn));
  }

  @Test
  public void cnOpenedNotificationReachesPushCallback() {
    init(XDConfig.REGION_TYPE_CN);
    List<Object> got = new ArrayList<>();
    XDGPush.setPushCallback((title, body, extras) -> got.addAll(Arrays.asList(title, body, extras)));
    // The extras JSON reaches the callback as a parsed map.
    PushClient.getInstance().notificationOpened("T", "S", "{\"k\":\"v\"}");
    assertEquals(Arrays.asList("T", "S", singletonMap("k", "v")), got);
  }
}
