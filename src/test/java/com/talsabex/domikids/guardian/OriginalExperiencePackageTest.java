/*
 * Checks OriginalExperienceModule as React Native would reach it, through
 * OriginalExperiencePackage, on a bridge context that has no JavaScript runtime. Each open call
 * gets a fresh module and records how the promise settles. The host activity is set through
 * onHostResume or onHostDestroy before each call, and that choice decides whether the screen is
 * started or the call is rejected.
 */
package com.talsabex.domikids.guardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OriginalExperiencePackageTest {
  /**
   * A bare BridgeReactContext over the Robolectric application gives the module a current activity
   * only after onHostResume is called on it.
   */
  private final ReactApplicationContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
  /**
   * Shared by every open call in a test, so entries pile up in call order and the assertions index
   * them by position.
   */
  private final List<String> promise = new ArrayList<>();

  /**
   * Goes through the package each time, so the test also covers that createNativeModules puts the
   * module first in its list.
   */
  private void open(String section) {
    OriginalExperienceModule module = (OriginalExperienceModule) new OriginalExperiencePackage().createNativeModules(context).get(0);
    assertEquals("OriginalExperience", module.getName());
    module.open(section, RecordedPromise.into(promise));
    // Runs work the module posted to the main looper; without this the started intent and the
    // promise entry might not exist yet.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A host whose every start fails, as when the screen can't be started. */
  public static final class FailingActivity extends Activity {
    /**
     * Throwing from startActivity lets the test reach the module's failure path without a real
     * missing screen.
     */
    @Override public void startActivity(Intent intent) { throw new IllegalStateException("no screen"); }
  }

  /**
   * One host is reused for both sections, and getNextStartedActivity pops one intent per call, so
   * each loop pass checks its own start.
   */
  @Test public void ownerAndFamilyStartThePortalAndResolveTrue() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(host);
    for (String section : new String[] {"owner", "family"}) {
      open(section);
      Intent started = shadowOf(host).getNextStartedActivity();
      assertEquals(OriginalWebActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(section, started.getStringExtra("section"));
    }
    // Both calls resolve with true, and the list shows no extra or rejected settlements were mixed
    // in.
    assertEquals(List.of("resolve [true]", "resolve [true]"), promise);
    assertTrue(new OriginalExperiencePackage().createViewManagers(context).isEmpty());
  }

  /**
   * Three calls in a row, each against a different host state: a live host, a destroyed host and a
   * host that fails to start activities.
   */
  @Test public void otherSectionsMissingHostsAndFailedStartsReject() {
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    context.onHostResume(host);
    // An unknown section is refused before anything is started, as the null next intent shows.
    open("settings");
    assertNull(shadowOf(host).getNextStartedActivity());
    // Once the host is destroyed, the test expects the next open to find no activity and reject
    // with NO_ACTIVITY.
    context.onHostDestroy();
    open("owner");
    context.onHostResume(Robolectric.buildActivity(FailingActivity.class).setup().get());
    open("family");
    // Entries are checked by prefix only, because the message after the code is not part of the
    // contract under test.
    assertTrue(promise.get(0).startsWith("reject [UNSUPPORTED_ROUTE, "));
    assertTrue(promise.get(1).startsWith("reject [NO_ACTIVITY, "));
    assertTrue(promise.get(2).startsWith("reject [OPEN_FAILED, "));
  }
}
