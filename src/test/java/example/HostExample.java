/*
 * The start: plays the part of the game that embeds this library, under Robolectric as Android.
 * Each part calls its area's entry points as the game would and prints what comes back. Left out
 * of the default test run; the README's start command runs it.
 */
package example;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({PerfHost.class, CommonHost.class, PushHost.class, ShareHost.class})
public class HostExample {
}
