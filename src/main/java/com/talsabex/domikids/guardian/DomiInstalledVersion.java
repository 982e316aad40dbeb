/*
 * Exposes the app's installed package identity to web page script as a JSON string holding
 * platform, package name, version name and numeric version code. Any failure while reading package
 * data yields the empty object "{}".
 */
package com.talsabex.domikids.guardian;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * Read-only Android installed build identity for the web bridge.
 */
public final class DomiInstalledVersion {

  private final Context applicationContext;
  public DomiInstalledVersion(Context context) { applicationContext = context.getApplicationContext(); }

  @JavascriptInterface
  public String getVersionInfo() {
    try {
      PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
      // API 28 and later report the full long version code; older releases only have the int
      // field.
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
      JSONObject json = new JSONObject();
      json.put("platform", "android"); json.put("package", applicationContext.getPackageName());
      // A missing version name becomes an empty string.
      json.put("version", packageInfo.versionName == null ? "" : packageInfo.versionName); json.put("code", code);
      return json.toString();
    } catch (Exception exception) { return "{}"; }
  }
}
