/*
 * The start, share part: the game reaches XDGShareService through the bridge, which creates the
 * implementation by class name. One target's app is installed; each method is called for it and
 * for a target whose app is missing, printing each JSON result and each started intent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;
import com.tds.common.bridge.BridgeCallback;
import com.xd.share.unitybridge.XDGShareService;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareHost {
  @Test
  public void share() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PackageInfo app = new PackageInfo();
    app.packageName = "com.twitter.android";
    shadowOf(activity.getPackageManager()).installPackage(app);
    // Only the interface is referenced at compile time; the implementation is found by its name at
    // run time.
    XDGShareService service = (XDGShareService) Class.forName("com.xd.share.unitybridge.XDGShareServiceImpl")
        .getDeclaredConstructor().newInstance();
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 7};
    File image = new File(activity.getFilesDir(), "shot.png");
    Files.write(image.toPath(), png);
    // NO_WRAP keeps the 12-character Base64 text on one line.
    String data = Base64.encodeToString(png, Base64.NO_WRAP), url = "https://example.com/game";
    // Target 1 is the one whose app is installed above; target 2 runs the same five calls with no
    // app.
    for (int target : new int[] {1, 2}) {
      System.out.println("Share target " + target + (target == 1 ? " (com.twitter.android installed)" : " (app missing)"));
      call(activity, "isTargetInstalled", cb -> service.isTargetInstalled(activity, target, cb));
      call(activity, "shareImageDataWithTarget", cb -> service.shareImageDataWithTarget(activity, target, data, cb));
      call(activity, "shareImageWithTarget", cb -> service.shareImageWithTarget(activity, target, image.getPath(), cb));
      call(activity, "shareUrlMessageWithTarget", cb -> service.shareUrlMessageWithTarget(activity, target, url, "Join me", cb));
      call(activity, "shareUrlWithTarget", cb -> service.shareUrlWithTarget(activity, target, url, cb));
    }
  }

  /**
   * Runs one service call with a callback that prints each result under the method's name, then
   * looks for an intent the call started.
   */
  private static void call(Activity activity, String method, Consumer<BridgeCallback> call) {
    call.accept(result -> System.out.println("  " + method + " -> " + result));
    // getNextStartedActivity removes what it returns, so an intent from one call is never printed
    // under the next.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // null means the call started nothing.
    if (intent != null) System.out.println("    started " + intent + " " + intent.getExtras());
  }
}
