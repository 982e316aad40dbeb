/*
 * React Native module registered as "OriginalExperience". Its open call launches
 * OriginalWebActivity for the "owner" or "family" section and reports the outcome through the
 * promise.
 */
package com.talsabex.domikids.guardian;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class OriginalExperienceModule extends ReactContextBaseJavaModule {
  OriginalExperienceModule(ReactApplicationContext context) { super(context); }
  @Override public String getName() { return "OriginalExperience"; }

  @ReactMethod
  public void open(String section, Promise promise) {
    // Any other section, including null, is rejected before the activity is touched.
    if (!"owner".equals(section) && !"family".equals(section)) { promise.reject("UNSUPPORTED_ROUTE", "Only original owner and family are available"); return; }
    Activity activity = getCurrentActivity();
    if (activity == null) { promise.reject("NO_ACTIVITY", "Application unavailable"); return; }
    // The activity is started on the UI thread. The promise resolves true once startActivity
    // returns, or rejects with OPEN_FAILED if it throws.
    activity.runOnUiThread(() -> {
      try { Intent intent = new Intent(activity, OriginalWebActivity.class);
        intent.putExtra("section", section); activity.startActivity(intent); promise.resolve(true);
      } catch (Exception error) { promise.reject("OPEN_FAILED", "Original integrated web screen unavailable", error); } });
  }
}
