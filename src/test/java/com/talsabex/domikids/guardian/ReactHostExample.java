/*
 * Runs the same path React Native takes into the portal and prints it instead of asserting. It
 * drives the package's module with a section from a system property and follows the intent that
 * open started. It then walks the started screen's views depth first to list what is visible and
 * which URL the WebView loaded.
 */
package com.talsabex.domikids.guardian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part, which can't run here: the host context, a resumed activity and a
 * promise. It calls OriginalExperience.open(section) through the package, with -Dsection=owner or
 * family, then starts the screen from the intent that open recorded and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
  @Test public void open() {
    // Defaults to owner when no section property is given.
    String section = System.getProperty("section", "owner");
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
    context.onHostResume(host);
    OriginalExperienceModule module = (OriginalExperienceModule) new OriginalExperiencePackage().createNativeModules(context).get(0);
    List<String> promise = new ArrayList<>();
    // The promise entries are printed as they are, so a rejected section shows its error code in
    // the output.
    module.open(section, RecordedPromise.into(promise));
    // Lets the start that open posted reach the host before its intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("OriginalExperience.open(\"" + section + "\") -> " + promise);
    Intent intent = shadowOf(host).getNextStartedActivity();
    // A rejected open starts nothing, so the run stops after printing the promise.
    if (intent == null) return;
    // The recorded intent, with its section extra, builds the portal screen just as a real launch
    // would.
    OriginalWebActivity screen = Robolectric.buildActivity(OriginalWebActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    List<String> shown = new ArrayList<>();
    WebView web = collect(screen.findViewById(android.R.id.content), shown);
    System.out.println("screen shows: " + shown);
    // Prints null if no WebView was found in the tree.
    System.out.println("loads: " + (web == null ? null : shadowOf(web).getLastLoadedUrl()));
  }

  /**
   * Walks the tree depth first, listing WebViews and progress bars by class name and visible
   * TextViews, including buttons and fields, by their text. It does not descend into a WebView,
   * and when several are found it returns the last one.
   */
  private static WebView collect(View view, List<String> shown) {
    if (view instanceof WebView || view instanceof ProgressBar) shown.add(view.getClass().getSimpleName());
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) shown.add(((TextView) view).getText().toString());
    WebView web = null;
    // Each child is searched in order, and a later WebView found in the tree replaces an earlier
    // one.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { WebView found = collect(((ViewGroup) view).getChildAt(i), shown); if (found != null) web = found; }
    return web;
  }
}
