/*
 * Covers two pieces of base dialog behaviour: showing a web dialog after the host activity has
 * saved its state, and how CommonJSHandler relays JavaScript messages.
 */
package com.xd.intl.common.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import com.xd.intl.common.web.CommonWebDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogFragmentTest {
  @Test
  public void showAfterHostSavedStateDoesNotThrow() {
    ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
    // Stopping and saving state first puts the host where a plain fragment commit would throw.
    c.pause().stop().saveInstanceState(new Bundle());
    new CommonWebDialog().show(c.get().getFragmentManager(), "d");
    shadowOf(getMainLooper()).idle();
    assertNotNull(c.get().getFragmentManager().findFragmentByTag("d"));
  }

  @Test
  public void jsHandlerDeliversStringAndNullThenDropsAfterRelease() {
    List<String> got = new ArrayList<>();
    CommonJSHandler<ICommonMessageHandler> h = new CommonJSHandler<>(got::add);
    // Messages are posted to the main looper and delivered in order, null included, only when it
    // idles.
    h.sendJSMethodInvokeData("{\"a\":1}");
    h.sendJSMethodInvokeData(null);
    shadowOf(getMainLooper()).idle();
    // Sent before release but not delivered until after it, so release also drops messages already
    // queued.
    h.sendJSMethodInvokeData("late");
    h.release();
    shadowOf(getMainLooper()).idle();
    assertEquals(Arrays.asList("{\"a\":1}", null), got);
  }
}
