/*
 * Exercises the XDGSDK facade under Robolectric: init and its callback, AppsFlyer tracking read
 * back from the AppsFlyer log tag, region lookup, and the web dialog that pages, captcha and
 * agreements open in. Each test starts from an uninitialized core and a fresh activity. Dialog
 * tests find the CommonWebDialog by tag after idling the main looper. They then reach its
 * JavaScript bridge the way a page would, so a message can be followed through the handler to the
 * callback, the exit handler or dismissal.
 */
package com.xd.intl.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.xd.intl.common.base.ICommonJSInterface;
import com.xd.intl.common.bean.XDGRegionInfo;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.web.CommonWebDialog;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XDGSDKTest {
  private Activity activity;
  private final List<String> got = new ArrayList<>();

  @Before
  public void reset() throws Exception { // XDCommonCore is a process singleton: start each test uninitialized
    // Every instance field of the core singleton is cleared: booleans to false, all others to
    // null.
    for (Field f : XDCommonCore.class.getDeclaredFields())
      if (!Modifier.isStatic(f.getModifiers())) {
        f.setAccessible(true);
        f.set(XDCommonCore.Companion.getInstance(), f.getType() == boolean.class ? false : null);
      }
    // Undoes any language set by an earlier test.
    Res.INSTANCE.setLocale(null);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private void init(XDConfig config) {
    XDGSDK.initWithConfig(activity, config, (ok, msg) -> got.add("init " + ok + " " + msg));
  }

  private static List<String> appsFlyer() {
    return ShadowLog.getLogsForTag("AppsFlyer").stream().map(l -> l.msg).collect(Collectors.toList());
  }

  private CommonWebDialog dialog() {
    // Pending fragment transactions run only when the main looper idles, and a dismissed dialog
    // then reads as null.
    shadowOf(getMainLooper()).idle();
    return (CommonWebDialog) activity.getFragmentManager().findFragmentByTag(CommonWebDialog.TAG);
  }

  private static WebView web(CommonWebDialog d) {
    return d.getView().findViewById(R.id.xd_web_view);
  }

  /**
   * Calls the interface registered under JS_NAME as page script would, then idles so the posted
   * message is handled.
   */
  private static void send(CommonWebDialog d, String json) {
    ((ICommonJSInterface) shadowOf(web(d)).getJavascriptInterface(CommonWebDialog.JS_NAME)).methodInvoke(json);
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void initFailsWithoutActivityAndSucceedsWithOne() {
    // A null activity fails with a message and leaves the SDK uninitialized, while the later init
    // succeeds.
    XDGSDK.init(null, (ok, msg) -> got.add("init " + ok + " " + msg));
    assertFalse(XDGSDK.isInitialized());
    init(new XDConfig());
    assertEquals(Arrays.asList("init false activity is null", "init true success"), got);
    assertTrue(XDGSDK.isInitialized());
    assertTrue(XDGSDK.getAgreementList().isEmpty());
    assertEquals("6.26.0 ( 6026000 )", XDGSDK.getVersionName());
  }

  @Test
  public void beforeInitTrackingIsDroppedAndRegionIsNull() {
    // Before init, tracking writes nothing to AppsFlyer and region is answered with null.
    XDGSDK.trackEvent("e");
    XDGSDK.trackUser("u");
    XDGSDK.getRegionInfo(r -> got.add("region " + r));
    assertTrue(appsFlyer().isEmpty());
    assertEquals(Collections.singletonList("region null"), got);
  }

  @Test
  public void trackingReachesAppsFlyer() {
    // A null config still initializes.
    init(null);
    XDGSDK.trackEvent("buy", Collections.singletonMap("item", 7));
    XDGSDK.trackEvent("open", null);
    XDGSDK.trackUser("u1");
    XDGSDK.trackRole("s", "r", "n", 3);
    XDGSDK.eventCompletedTutorial();
    // A null event map logs as an empty map. trackUser sets the customer id before logging its
    // event, and trackRole keeps its field order.
    assertEquals(Arrays.asList("logEvent buy {item=7}", "logEvent open {}", "setCustomerUserId u1",
        "logEvent trackUser {userId=u1}", "logEvent trackRole {serverId=s, roleId=r, roleName=n, level=3}",
        "logEvent eventCompletedTutorial null"), appsFlyer());
  }

  @Test
  public void regionComesFromSim() {
    init(null);
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
        .setSimCountryIso("jp");
    // The SIM code comes back uppercased, with location type sim and the default time zone ID.
    XDGSDK.getRegionInfo(r -> got.add(r.getCountryCode() + " " + r.getLocationInfoType() + " " + r.getTimeZone()));
    assertEquals(Arrays.asList("init true success", "JP sim " + TimeZone.getDefault().getID()), got);
  }

  @Test
  public void openWebPageHandsMessagesOnAndCloseDismisses() {
    XDGSDK.openWebPage(activity, "about:blank", (action, msg) -> got.add(action + " " + msg));
    CommonWebDialog d = dialog();
    assertEquals("about:blank", shadowOf(web(d)).getLastLoadedUrl());
    // Actions other than close reach the callback with the full JSON string.
    send(d, "{\"action\":\"share\"}");
    assertEquals(Collections.singletonList("share {\"action\":\"share\"}"), got);
    send(d, "{\"action\":\"close\"}");
    assertNull(dialog());
  }

  @Test
  public void unknownActionWithoutCallbackChangesNothing() {
    XDGSDK.openWebPage(activity, "about:blank", null);
    // An unknown action with no callback leaves the dialog showing.
    send(dialog(), "{\"action\":\"nope\"}");
    assertTrue(dialog().getDialog().isShowing());
  }

  @Test
  public void openWebPageTakesThePreloadedView() {
    XDGSDK.preloadWebPage(activity, "http://127.0.0.1/p");
    XDGSDK.openWebPage(activity, "http://127.0.0.1/p", (action, msg) -> got.add(action));
    WebView w = web(dialog());
    // The preloaded view is the one shown, still bound to the activity it was preloaded with and
    // with its URL already loaded.
    assertSame(activity, w.getContext());
    assertEquals("http://127.0.0.1/p", shadowOf(w).getLastLoadedUrl());
    send(dialog(), "{\"action\":\"done\"}");
    assertEquals(Collections.singletonList("done"), got);
  }

  @Test
  public void captchaPageGivesItsResult() {
    XDConfig config = new XDConfig();
    config.setCaptchaUrl("http://127.0.0.1/captcha");
    init(config);
    // A null activity fails at once with ok false and a null token, before any page opens.
    XDGSDK.validateWithCaptcha(null, "s1", (ok, token, msg) -> got.add(ok + " " + token));
    XDGSDK.validateWithCaptcha(activity, "s1", (ok, token, msg) -> got.add(ok + " " + token));
    // The scene id is appended to the configured captcha URL as a query parameter.
    assertEquals("http://127.0.0.1/captcha?sceneId=s1", shadowOf(web(dialog())).getLastLoadedUrl());
    send(dialog(), "{\"action\":\"captcha\",\"success\":true,\"token\":\"t1\"}");
    assertEquals(Arrays.asList("init true success", "false null", "true t1"), got);
    assertNull(dialog());
  }

  @Test
  public void agreementOpensOnTheInitActivity() {
    init(null);
    // No activity is passed, so the one given to init hosts the page.
    XDGSDK.showDetailAgreement("about:blank#terms");
    assertEquals("about:blank#terms", shadowOf(web(dialog())).getLastLoadedUrl());
  }

  @Test
  public void setLanguageLocalizesResAndScreens() {
    // Code 2 localizes Res to English, and code 6 makes the web view's context Japanese.
    XDGSDK.setLanguage(2);
    assertEquals(Locale.ENGLISH, Res.wrapInLocalizedContext(activity).getResources().getConfiguration().getLocales().get(0));
    XDGSDK.setLanguage(6);
    XDGSDK.openWebPage(activity, "about:blank", null);
    assertEquals(Locale.JAPANESE, web(dialog()).getContext().getResources().getConfiguration().getLocales().get(0));
  }

  @Test
  public void exitMessageReachesExitHandler() {
    XDGSDK.setExitHandler(() -> got.add("exit"));
    XDGSDK.openWebPage(activity, "about:blank", null);
    // exit goes to the exit handler and also closes the dialog.
    send(dialog(), "{\"action\":\"exit\"}");
    assertEquals(Collections.singletonList("exit"), got);
    assertNull(dialog());
  }

  @Test
  public void storeReviewOpensStorePage() {
    init(null);
    XDGSDK.storeReview();
    // The store page is a market details link for the app's package.
    assertEquals("market://details?id=com.xd.intl.common",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void webScreenIsFullScreenAndBackDismisses() {
    XDGSDK.openWebPage(activity, "about:blank", null);
    CommonWebDialog d = dialog();
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.getDialog().getWindow().getAttributes().width);
    // The dialog window spans the full width, and Back dismisses it.
    d.getDialog().onBackPressed();
    assertNull(dialog());
  }
}
