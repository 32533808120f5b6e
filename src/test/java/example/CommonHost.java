/*
 * The game's part for the common SDK: starts an activity, initializes XDGSDK, tracks, asks for
 * the region, picks a language, opens the SDK's web screens and answers them as their pages would
 * (through the JS interface), sets the exit handler and opens the store page. Prints what each
 * callback got, what the AppsFlyer stand-in received and the store intent.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.xd.intl.common.R;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.XDGSDK;
import com.xd.intl.common.base.ICommonJSInterface;
import com.xd.intl.common.web.CommonWebDialog;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonHost {
  private Activity activity;

  /** Sends a message to the open SDK web screen the way its page does, and prints the page's URL. */
  private void pageSends(String json) {
    shadowOf(getMainLooper()).idle();
    CommonWebDialog dialog = (CommonWebDialog) activity.getFragmentManager().findFragmentByTag(CommonWebDialog.TAG);
    android.webkit.WebView web = dialog.getView().findViewById(R.id.xd_web_view);
    System.out.println("web screen shows " + shadowOf(web).getLastLoadedUrl() + ", page sends " + json);
    ((ICommonJSInterface) shadowOf(web).getJavascriptInterface(CommonWebDialog.JS_NAME)).methodInvoke(json);
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void run() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    XDConfig config = new XDConfig();
    config.setCaptchaUrl("http://127.0.0.1/captcha");
    XDGSDK.initWithConfig(activity, config, (ok, msg) -> System.out.println("init: " + ok + " " + msg));
    XDGSDK.trackEvent("level_up", Collections.singletonMap("level", 5));
    XDGSDK.trackUser("player-1");
    XDGSDK.trackRole("server-1", "role-1", "Hero", 5);
    XDGSDK.getRegionInfo(r -> System.out.println("region: " + r));
    XDGSDK.setLanguage(2);
    XDGSDK.openWebPage(activity, "about:blank", (action, msg) -> System.out.println("web action: " + action + " " + msg));
    pageSends("{\"action\":\"share\",\"text\":\"hi\"}");
    pageSends("{\"action\":\"close\"}");
    XDGSDK.validateWithCaptcha(activity, "login", (ok, token, msg) ->
        System.out.println("captcha: " + ok + " token=" + token + " message=" + msg));
    pageSends("{\"action\":\"captcha\",\"success\":true,\"token\":\"tok-1\"}");
    XDGSDK.setExitHandler(() -> System.out.println("exit handler called"));
    XDGSDK.showDetailAgreement("about:blank#agreement");
    pageSends("{\"action\":\"exit\"}");
    XDGSDK.storeReview();
    ShadowLog.getLogsForTag("AppsFlyer").forEach(l -> System.out.println("AppsFlyer got: " + l.msg));
    android.content.Intent store = shadowOf(activity).getNextStartedActivity();
    System.out.println("store intent: " + store.getAction() + " " + store.getDataString());
  }
}
