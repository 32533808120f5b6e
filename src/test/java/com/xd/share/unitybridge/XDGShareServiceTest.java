/*
 * Runs the share service, created by class name, against a Robolectric activity where only the
 * package APP is installed. Each test hands cb to a service method, so every JSON result lands in
 * results. started then checks that exactly one success arrived and takes the next started
 * ACTION_SEND intent. The image tests go on to ask XDGShareFileProvider for the shared stream's
 * size. setUp runs before every test, so the install, the fresh service instance and the cleared
 * provider cache never carry over from one test to the next.
 */
package com.xd.share.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import androidx.core.content.FileProvider;
import com.tds.common.bridge.BridgeCallback;
import com.xd.share.XDGShareFileProvider;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XDGShareServiceTest {
  /**
   * Target ids as the service takes them: the tests show 1 sharing to APP, which setUp installs,
   * while 2 has no app.
   */
  private static final int INSTALLED = 1, MISSING = 2;
  private static final String APP = "com.twitter.android", OK = "{\"success\":true}";
  /**
   * Nine bytes shared as an image; assertImageShared expects the provider to report exactly this
   * length.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 7};
  private final List<String> results = new ArrayList<>();
  /**
   * Appends each JSON string the service reports, in order, so a test can compare the whole
   * sequence at once.
   */
  private final BridgeCallback cb = results::add;
  private Activity activity;
  private XDGShareService service;

  @Before
  public void setUp() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    PackageInfo app = new PackageInfo();
    app.packageName = APP;
    shadowOf(activity.getPackageManager()).installPackage(app);
    service = (XDGShareService) Class.forName("com.xd.share.unitybridge.XDGShareServiceImpl")
        .getDeclaredConstructor().newInstance();
    // FileProvider keeps its roots in a static cache; each Robolectric test has a new cache dir.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    // The cache field is private and static, so it is opened by reflection and read with a null
    // receiver.
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  private Intent started(String type) {
    // Requires exactly one result so far, which is why shareImageWithTarget clears results before
    // its second call.
    assertEquals(List.of(OK), results);
    // getNextStartedActivity removes the intent it returns, so each share is checked against its
    // own intent only.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    assertEquals(APP, intent.getPackage());
    assertEquals(type, intent.getType());
    return intent;
  }

  private void assertImageShared() throws Exception {
    Uri uri = started("image/*").getParcelableExtra(Intent.EXTRA_STREAM);
    // The provider is registered before the query so that the content Uri in EXTRA_STREAM has a
    // provider to answer it.
    Robolectric.setupContentProvider(XDGShareFileProvider.class);
    try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(PNG.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
  }

  @Test
  public void isTargetInstalled() {
    service.isTargetInstalled(activity, INSTALLED, cb);
    service.isTargetInstalled(activity, MISSING, cb);
    assertEquals(List.of(OK, "{\"success\":false}"), results);
  }

  @Test
  public void shareImageDataWithTarget() throws Exception {
    // DEFAULT encoding ends the 12-character text with a newline, and the share must still succeed
    // with it.
    service.shareImageDataWithTarget(activity, INSTALLED, Base64.encodeToString(PNG, Base64.DEFAULT), cb);
    assertImageShared();
  }

  @Test
  public void shareImageWithTarget() throws Exception {
    File file = new File(activity.getFilesDir(), "shot.png");
    Files.write(file.toPath(), PNG);
    service.shareImageWithTarget(activity, INSTALLED, file.getPath(), cb);
    assertImageShared();
    results.clear();
    // A content Uri string does not go through the provider: the intent carries it unchanged.
    service.shareImageWithTarget(activity, INSTALLED, "content://gallery/1", cb);
    assertEquals(Uri.parse("content://gallery/1"), started("image/*").getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void shareUrlMessageWithTarget() {
    service.shareUrlMessageWithTarget(activity, INSTALLED, "https://a.b/c", "Play", cb);
    assertEquals("Play\nhttps://a.b/c", started("text/plain").getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void shareUrlWithTarget() {
    service.shareUrlWithTarget(activity, INSTALLED, "https://a.b/c", cb);
    assertEquals("https://a.b/c", started("text/plain").getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void missingAppOrImageDataFails() {
    service.shareUrlWithTarget(activity, MISSING, "https://a.b/c", cb);
    // After the missing app come empty text, text that is not Base64, a path with no file and
    // null, and each of these must fail.
    service.shareImageDataWithTarget(activity, INSTALLED, "", cb);
    service.shareImageDataWithTarget(activity, INSTALLED, "%%%", cb);
    service.shareImageWithTarget(activity, INSTALLED, "/no/such.png", cb);
    service.shareImageWithTarget(activity, INSTALLED, null, cb);
    assertEquals(5, results.size());
    // Only the first error, for target 2, has its message checked; all five must carry code -1.
    assertTrue(results.get(0), results.get(0).matches("\\{\"error\":\\{.*\"errorMsg\":\"error :target 2 .*"));
    for (String r : results) assertTrue(r, r.startsWith("{\"error\":") && r.contains("\"code\":-1"));
    // No failed call may start an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void nullBridgeCallbackStillShares() {
    // A null callback must not stop the share itself.
    service.shareUrlWithTarget(activity, INSTALLED, "https://a.b/c", null);
    assertNotNull(shadowOf(activity).getNextStartedActivity());
  }
}
