/*
 * Hosts a single-WebView portal screen with a header of navigation buttons and a lock control, and
 * keeps all web state short-lived. Startup wipes cookies, cache, HTTP auth and web storage, then
 * opens either the home or the family page. Locking runs a small state machine:
 * privacyLockInProgress, then privacyLocked, then privacyStorageCleared, and finally an unlock
 * back to HOME on resume or on the Home button. Two JavaScript bridges let approved pages save
 * exports into Downloads, open store links and report when logout is done. Camera, microphone and
 * file-picker requests from the page go through GuardianExportPolicy checks and the platform
 * permission flow.
 */
package com.talsabex.domikids.guardian;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All mutable fields are read and written on the main thread.
 */
public final class OriginalWebActivity extends Activity {
    private static final String HOST = "app-host.example";
    private static final String HOME = "https://" + HOST + "/app/";
    private static final String OWNER_HOME = "https://" + HOST + "/owner/";
    private static final String FAMILY_HOME = "https://" + HOST + "/guardian/";
    /**
     * Must match the realm string sent in the server's basic-auth challenge exactly, or
     * onReceivedHttpAuthRequest cancels the challenge.
     */
    private static final String FAMILY_BASIC_REALM = "Domi Kids PRIVATE adult staging - no real children";
    private static final int MEDIA_PERMISSION_REQUEST = 201;
    private static final int OWNER_FILE_CHOOSER_REQUEST = 202;
    /**
     * pendingMediaPermission holds at most one web capture request while the system permission
     * dialog is open, and new requests are denied while it is set.
     */
    private WebView web; private ProgressBar progress; private TextView status; private TextView offlineNotice; private PermissionRequest pendingMediaPermission;
    /**
     * Holds the page's file-chooser callback while the picker activity is open; it is resolved
     * exactly once, by onActivityResult, the 90 second timeout, lockParentSession or onDestroy.
     */
    private ValueCallback<Uri[]> pendingOwnerFileChooser;
    /**
     * Counts basic-auth prompts within one Family entry and is reset only when Family is chosen;
     * the fourth challenge is cancelled.
     */
    private int familyBasicAttempts = 0;
    /**
     * Set only by the Family button or a "family" launch extra, so a basic-auth challenge reached
     * any other way is cancelled.
     */
    private boolean familyEntryPending = false;
    /**
     * Lock phases: InProgress covers the logout wait, Locked starts when local wiping begins, and
     * StorageCleared is set only after cookie removal finishes. Unlocking needs all three in
     * order.
     */
    private boolean privacyLockInProgress = false;
    private boolean privacyLocked = false;
    private boolean privacyStorageCleared = false;
    /**
     * Stays false until the startup cookie wipe completes, so buttons and web callbacks do nothing
     * before the first page load.
     */
    private boolean privacyLaunchReady = false;
    private boolean activityInForeground = false;
    /**
     * True while the file picker covers this activity, so onStop does not lock the session just
     * because the picker came to the front.
     */
    private boolean trustedPickerHandOff = false;

    /**
     * A null URI counts as disallowed; otherwise the full URL string is passed to
     * GuardianExportPolicy.trustedUrl.
     */
    private boolean allowed(Uri uri) { return uri != null && GuardianExportPolicy.trustedUrl(uri.toString()); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel, so at density 2.75, 3 dp gives 8.25 +
     * 0.5 = 8.75, which truncates to 8.
     */
    private int dp(float value) { return (int)(value * getResources().getDisplayMetrics().density + .5f); }
    private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); return view; }

    /**
     * Builds the whole view tree in code, with no layout resource, then starts the storage wipe
     * that leads to the first page load.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(22, 29, 74));
        getWindow().setNavigationBarColor(Color.rgb(22, 29, 74));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE); root.setFitsSystemWindows(true);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16), dp(7), dp(12), dp(7)); header.setBackgroundColor(Color.rgb(34, 40, 95));
        TextView title = text("D  DOMIGRAM", 15, Color.WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1f));
        Button home = new Button(this); home.setText(R.string.home); home.setAllCaps(false); header.addView(home);
        Button owner = new Button(this); owner.setText("Owner"); owner.setAllCaps(false); header.addView(owner);
        Button family = new Button(this); family.setText("Family"); family.setAllCaps(false); header.addView(family);
        Button reload = new Button(this); reload.setText("↻"); reload.setContentDescription(getString(R.string.reload)); reload.setAllCaps(false); header.addView(reload);
        Button lock = new Button(this); lock.setText(R.string.lock); lock.setAllCaps(false); header.addView(lock);
        status = text(getString(R.string.headline), 12, Color.rgb(80, 67, 145)); status.setPadding(dp(16), dp(5), dp(16), dp(5));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        root.addView(header); root.addView(status);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
        offlineNotice = text("ارتباط با DomiGram برقرار نشد — برای تلاش دوباره لمس کنید ↻", 13, Color.rgb(77, 54, 136));
        offlineNotice.setBackgroundColor(Color.rgb(245, 239, 255));
        offlineNotice.setPadding(dp(17), dp(10), dp(17), dp(10));
        offlineNotice.setVisibility(View.GONE);
        // Tapping the offline banner reloads HOME, not the page that failed, and only when no lock
        // is active.
        offlineNotice.setOnClickListener(v -> {
            if (!privacyLaunchReady || privacyLocked || privacyLockInProgress || web == null) return;
            offlineNotice.setVisibility(View.GONE); web.loadUrl(HOME);
        });
        root.addView(offlineNotice, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)));
        web = new WebView(this); WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setCacheMode(WebSettings.LOAD_DEFAULT); settings.setSafeBrowsingEnabled(true);
        // Third-party cookies are refused for this WebView. DomiPrivateExport and
        // DomiInstalledVersion become global objects in every page the view loads.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); web.addJavascriptInterface(new PrivateLocalExport(), "DomiPrivateExport"); web.addJavascriptInterface(new DomiInstalledVersion(this), "DomiInstalledVersion"); web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { if (offlineNotice != null) offlineNotice.setVisibility(View.GONE); }
            // Returning true cancels the navigation. Blocked subframe loads fail silently and only
            // a blocked main-frame load shows a toast; every navigation is blocked while a lock is
            // active.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { if (privacyLocked || privacyLockInProgress || !allowed(request.getUrl())) { if (request.isForMainFrame()) Toast.makeText(OriginalWebActivity.this, getString(R.string.external_blocked), Toast.LENGTH_SHORT).show(); return true; } return false; }
            // Each challenge that passes the guard opens a dialog whose three exits all settle the
            // handler: Continue proceeds, while Cancel and dismissal cancel it.
            @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the Family entry flow may answer the private stage basic-auth challenge.
                if (privacyLocked || privacyLockInProgress || !privacyLaunchReady || !HOST.equals(host) || !FAMILY_BASIC_REALM.equals(realm) || familyBasicAttempts >= 3 || view == null || view.getUrl() == null || !familyEntryPending) { handler.cancel(); return; }
                // The attempt is counted before the dialog appears, so even a cancelled prompt
                // uses up one of the three tries.
                familyBasicAttempts++;
                LinearLayout form = new LinearLayout(OriginalWebActivity.this); form.setPadding(dp(18), dp(8), dp(18), dp(4)); form.setOrientation(LinearLayout.VERTICAL);
                final EditText user = new EditText(OriginalWebActivity.this); user.setSingleLine(true); user.setHint("Private stage user"); user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
                final EditText password = new EditText(OriginalWebActivity.this); password.setSingleLine(true); password.setHint("Private stage password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                form.addView(user); form.addView(password);
                new AlertDialog.Builder(OriginalWebActivity.this).setTitle("Domi Family · private stage gateway")
                    .setMessage("Existing adult staging access. The separate verified parent sign-in follows.")
                    .setView(form).setPositiveButton("Continue", (d, which) -> {
                        // A lock may begin while the dialog is open, so the state is checked again
                        // at tap time and the challenge is refused rather than answered.
                        if (privacyLocked || privacyLockInProgress) { handler.cancel(); return; }
                        handler.proceed(user.getText().toString(), password.getText().toString());
                        // Clears the password from the field after it goes to the handler, so it
                        // does not stay in the dialog's view.
                        password.setText("");
                    })
                    .setNegativeButton("Cancel", (d, which) -> handler.cancel()).setOnCancelListener(d -> handler.cancel()).show();
            }
            // Any certificate error cancels the load and never proceeds, so pages with bad
            // certificates do not open.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); status.setText(R.string.ssl_error); }
            // Subresource failures are ignored; only a failed main-frame load changes the status
            // text and shows the tap-to-retry banner.
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) { status.setText(R.string.network_error); if (offlineNotice != null) offlineNotice.setVisibility(View.VISIBLE); } }
            // The bridge script is injected after each approved page finishes loading, because a
            // new document loses the hook that the previous page installed.
            @Override public void onPageFinished(WebView view, String url) { if (privacyLockInProgress || privacyLocked || !allowed(Uri.parse(url))) return; status.setText(R.string.ready); if (GuardianExportPolicy.trustedPrivateCreatorPage(url) || GuardianExportPolicy.trustedGuardianPrivacyPage(url)) installPrivateDownloadBridge(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            // Hops to the UI thread because the method shows a dialog and reads web.getUrl().
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> askOptionalLocalCapturePermission(request)); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Passing null through the callback tells the page the chooser was cancelled, and
                // returning true means the request was handled, so the page never waits for a
                // picker that was refused.
                if (privacyLocked || privacyLockInProgress || !privacyLaunchReady || view == null || !GuardianExportPolicy.trustedPrivateCreatorPage(view.getUrl()) || pendingOwnerFileChooser != null) { filePathCallback.onReceiveValue(null); return true; }
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT); picker.addCategory(Intent.CATEGORY_OPENABLE); picker.setType("*/*"); picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg","image/png","audio/webm","audio/ogg","audio/mpeg","audio/wav","audio/mp4","video/mp4"});
                // If this picker's result has not come back within 90 seconds, the page gets a
                // cancel, and the session locks if the activity is still in the background.
                try { pendingOwnerFileChooser = filePathCallback; trustedPickerHandOff = true; startActivityForResult(Intent.createChooser(picker, "Choose original creative media"), OWNER_FILE_CHOOSER_REQUEST); new Handler(Looper.getMainLooper()).postDelayed(() -> { if (trustedPickerHandOff && pendingOwnerFileChooser == filePathCallback) { trustedPickerHandOff = false; pendingOwnerFileChooser.onReceiveValue(null); pendingOwnerFileChooser = null; if (!activityInForeground && !privacyLocked && !privacyLockInProgress) lockParentSession(); } }, 90_000L); }
                catch (ActivityNotFoundException ignored) { trustedPickerHandOff = false; pendingOwnerFileChooser = null; filePathCallback.onReceiveValue(null); }
                return true;
            }
        }); root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)); setContentView(root);
        home.setOnClickListener(v -> {
            if (!privacyLaunchReady || privacyLockInProgress) return;
            // After a lock, Home can unlock only once the cookie wipe has finished; before that it
            // just shows the locked status.
            if (privacyLocked) {
                if (!privacyStorageCleared) { status.setText(R.string.locked); return; }
                privacyLocked = false; privacyStorageCleared = false; status.setText(R.string.access_notice);
            }
            familyEntryPending = false; web.loadUrl(HOME);
        });
        owner.setOnClickListener(v -> {
            if (!privacyLaunchReady || privacyLocked || privacyLockInProgress) return;
            familyEntryPending = false;
            web.loadUrl(OWNER_HOME);
        });
        family.setOnClickListener(v -> {
            if (!privacyLaunchReady || privacyLocked || privacyLockInProgress) return;
            // Each Family press starts a new basic-auth round of three attempts and marks the
            // challenge that follows as expected.
            familyBasicAttempts = 0;
            familyEntryPending = true;
            web.loadUrl(FAMILY_HOME);
        });
        // The lock button has no readiness guard, so it works during startup too;
        // lockParentSession ignores repeated presses.
        reload.setOnClickListener(v -> { if (privacyLaunchReady && !privacyLocked && !privacyLockInProgress) web.reload(); }); lock.setOnClickListener(v -> lockParentSession());
        // Clear history, cache, HTTP auth, web storage and cookies from any previous session
        // before the first page is loaded.
        web.clearHistory(); web.clearCache(true); WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword(); WebStorage.getInstance().deleteAllData(); CookieManager.getInstance().removeAllCookies(ignored -> { CookieManager.getInstance().flush(); runOnUiThread(() -> { privacyLaunchReady = true; if (!privacyLocked && !privacyLockInProgress && web != null) { boolean openFamily = "family".equals(getIntent().getStringExtra("section")); familyEntryPending = openFamily; if (openFamily) familyBasicAttempts = 0; web.loadUrl(openFamily ? FAMILY_HOME : HOME); } }); });
    }

    /**
     * Grants a web capture request only if the current page and the request origin both pass
     * GuardianExportPolicy, the user confirms in a dialog, and the matching Android runtime
     * permissions are held or granted.
     */
    private void askOptionalLocalCapturePermission(PermissionRequest request) {
        if (privacyLocked || privacyLockInProgress || web == null || !GuardianExportPolicy.trustedPrivateCreatorPage(web.getUrl()) || request.getOrigin() == null || !GuardianExportPolicy.trustedMediaOrigin(request.getOrigin().toString()) || pendingMediaPermission != null) { request.deny(); return; }
        // Accepts one or two resources, such as video alone, or video plus audio.
        String[] resources = request.getResources(); if (resources.length < 1 || resources.length > 2) { request.deny(); return; }
        // Maps each web resource to its Android permission; any other resource kind, such as
        // protected media, denies the whole request.
        ArrayList<String> required = new ArrayList<>(); for (String resource : resources) { if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) required.add(Manifest.permission.CAMERA); else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) required.add(Manifest.permission.RECORD_AUDIO); else { request.deny(); return; } }
        new AlertDialog.Builder(this).setTitle(R.string.record_title).setMessage(R.string.record_message)
            .setNegativeButton(R.string.deny, (d, i) -> request.deny()).setOnCancelListener(d -> request.deny())
            .setPositiveButton(R.string.continue_action, (d, i) -> {
                // The dialog may stay open across navigation or a lock, so the page check is
                // repeated when Continue is tapped.
                if (privacyLocked || privacyLockInProgress || web == null || !GuardianExportPolicy.trustedPrivateCreatorPage(web.getUrl())) { request.deny(); return; }
                ArrayList<String> missing = new ArrayList<>(); for (String permission : required) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
                // If any permission is missing, the request is parked in pendingMediaPermission
                // and settled later in onRequestPermissionsResult with all of its original
                // resources.
                if (missing.isEmpty()) request.grant(resources); else { pendingMediaPermission = request; requestPermissions(missing.toArray(new String[0]), MEDIA_PERMISSION_REQUEST); }
            }).show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode != OWNER_FILE_CHOOSER_REQUEST) return; trustedPickerHandOff = false; ValueCallback<Uri[]> callback = pendingOwnerFileChooser; pendingOwnerFileChooser = null; if (callback == null) return; if (resultCode != RESULT_OK || privacyLocked || privacyLockInProgress || web == null || !GuardianExportPolicy.trustedPrivateCreatorPage(web.getUrl()) || data == null) { callback.onReceiveValue(null); return; } Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data); if (uris == null || uris.length != 1 || uris[0] == null || !"content".equalsIgnoreCase(uris[0].getScheme())) { callback.onReceiveValue(null); return; } callback.onReceiveValue(uris); }
    /**
     * Grants only if the result array is non-empty and every entry is granted, and the page and
     * origin still pass the checks made before the dialog; an empty result, which the platform
     * sends when the dialog is interrupted, denies.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] granted) { super.onRequestPermissionsResult(requestCode, permissions, granted); if (requestCode != MEDIA_PERMISSION_REQUEST) return; PermissionRequest request = pendingMediaPermission; pendingMediaPermission = null; if (request == null) return; boolean ok = permissions.length > 0; for (int value : granted) ok = ok && value == PackageManager.PERMISSION_GRANTED; if (ok && !privacyLocked && !privacyLockInProgress && web != null && GuardianExportPolicy.trustedPrivateCreatorPage(web.getUrl()) && request.getOrigin() != null && GuardianExportPolicy.trustedMediaOrigin(request.getOrigin().toString())) request.grant(request.getResources()); else request.deny(); }

    /**
     * Starts a two-stage lock: server logout in the page, then a local wipe in
     * finishLocalPrivacyLock. Calls made while a lock is running or already done return at once.
     */
    private void lockParentSession() {
        if (privacyLockInProgress || privacyLocked) return;
        privacyLockInProgress = true; privacyStorageCleared = false; status.setText(R.string.locking);
        // Pending camera and file requests are refused first, so nothing the page asked for can be
        // granted once locking has begun.
        if (pendingMediaPermission != null) { pendingMediaPermission.deny(); pendingMediaPermission = null; }
        trustedPickerHandOff = false; if (pendingOwnerFileChooser != null) { pendingOwnerFileChooser.onReceiveValue(null); pendingOwnerFileChooser = null; }
        // Stops page media if those functions exist, then races both logout POSTs against a 2200
        // ms timer, and calls finishLock whether the requests succeed, fail or time out.
        web.evaluateJavascript("(function(){try{if(typeof stopCreativeDevices==='function')stopCreativeDevices();if(typeof stopPrivateMedia==='function')stopPrivateMedia();if(typeof stopCreativeAccessibility==='function')stopCreativeAccessibility();}catch(e){}Promise.race([Promise.allSettled([fetch('/owner-auth/logout',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/json'},body:'{}'}),fetch('/api/parent/logout',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/json'},body:'{}'})]),new Promise(function(resolve){setTimeout(resolve,2200)})]).catch(function(){}).finally(function(){try{DomiPrivateExport.finishLock()}catch(e){}})})();", null);
        // Fallback for the case where the script never calls finishLock; 2800 ms leaves room for
        // the 2200 ms timer in the script.
        new Handler(Looper.getMainLooper()).postDelayed(this::finishLocalPrivacyLock, 2800L);
    }
    /**
     * Both finishLock and the 2800 ms fallback end up here; the guard lets only the first one run
     * the wipe.
     */
    private void finishLocalPrivacyLock() {
        if (privacyLocked || !privacyLockInProgress) return; privacyLockInProgress = false; privacyLocked = true; familyEntryPending = false;
        // Loads about:blank so the signed-in page is gone before history and cache are cleared.
        if (web != null) { web.stopLoading(); web.loadUrl("about:blank"); web.clearHistory(); web.clearCache(true); }
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword(); WebStorage.getInstance().deleteAllData();
        // Storage counts as cleared only inside the cookie-removal callback, after flush; an
        // activity in the foreground then unlocks straight away to HOME.
        CookieManager.getInstance().removeAllCookies(ignored -> { CookieManager.getInstance().flush(); runOnUiThread(() -> { privacyStorageCleared = true; status.setText(R.string.locked); if (activityInForeground) resumeOwnerAfterLock(); }); });
    }
    /**
     * Unlocks only after a completed lock and wipe; otherwise it does nothing, which is how
     * onResume stays inert in normal use.
     */
    private void resumeOwnerAfterLock() { if (!privacyLocked || !privacyStorageCleared || privacyLockInProgress || !privacyLaunchReady || web == null) return; privacyLocked = false; privacyStorageCleared = false; familyEntryPending = false; web.loadUrl(HOME); }
    private void installPrivateDownloadBridge() {
        // The hook is added once per document and runs in the capture phase. It intercepts
        // download links whose blob URL belongs to HOST, refuses blobs over 16,000,000 bytes, and
        // passes base64 with the data: prefix stripped to DomiPrivateExport.save.
        web.evaluateJavascript("(function(){if(window.__domiSaveHook)return;window.__domiSaveHook=true;document.addEventListener('click',async function(e){var a=e.target.closest&&e.target.closest('a[download]');if(!a||!a.href.startsWith('blob:https://"+HOST+"/'))return;e.preventDefault();e.stopPropagation();try{var b=await(await fetch(a.href)).blob();if(b.size>16000000)throw new Error('Private export too large (16MB limit)');var r=new FileReader();r.onload=function(){var v=String(r.result);var comma=v.indexOf(',');if(comma>0)DomiPrivateExport.save(String(a.download),String(b.type),v.slice(comma+1));};r.readAsDataURL(b);}catch(err){alert('Export unavailable: '+err.message);}},true);})();",null);
    }
    /**
     * Posts to the UI thread so that a toast can be shown from any thread.
     */
    private void notifyExport(boolean success) { runOnUiThread(() -> Toast.makeText(this, getString(success ? R.string.export_saved : R.string.export_failed), Toast.LENGTH_LONG).show()); }
    /**
     * finishLock, openMarketStore and save move to the UI thread before touching state, since the
     * WebView may be used only there. save checks the page and caps the input at 24,000,000 base64
     * characters, which is enough for the page's 16,000,000-byte limit, since that encodes to
     * about 21,333,336 characters.
     */
    private final class PrivateLocalExport { @JavascriptInterface public void finishLock() { runOnUiThread(OriginalWebActivity.this::finishLocalPrivacyLock); } @JavascriptInterface public void openMarketStore(String href) { runOnUiThread(() -> { if (privacyLocked || privacyLockInProgress || !privacyLaunchReady || !activityInForeground || web == null || !GuardianMarketPolicy.trustedMarketPage(web.getUrl()) || !GuardianMarketPolicy.validDestination(href)) return; try { Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(href)); open.addCategory(Intent.CATEGORY_BROWSABLE); startActivity(open); } catch (ActivityNotFoundException ignored) { Toast.makeText(OriginalWebActivity.this, "Browser is unavailable", Toast.LENGTH_SHORT).show(); } }); } @JavascriptInterface public void save(String fileName, String mime, String base64) { runOnUiThread(() -> { if (privacyLocked || privacyLockInProgress || web == null || (!GuardianExportPolicy.trustedPrivateCreatorPage(web.getUrl()) && !GuardianExportPolicy.trustedGuardianPrivacyPage(web.getUrl())) || fileName == null || mime == null || base64 == null || base64.length() > 24_000_000) { notifyExport(false); return; }
        // Decoded bytes must pass GuardianExportPolicy.validForPage. JSON exports must also parse
        // as an object with the expected scope, guardianOnly set to true and a profile key, or the
        // save is refused.
        try { byte[] bytes = Base64.decode(base64, Base64.DEFAULT); if (!GuardianExportPolicy.validForPage(web.getUrl(), fileName, mime, bytes)) { notifyExport(false); return; } if (fileName.endsWith(".json")) { JSONObject record = new JSONObject(new String(bytes, StandardCharsets.UTF_8)); if (!"ONE_GUARDIAN_OWNED_SYNTHETIC_PROFILE".equals(record.optString("scope")) || !record.optBoolean("guardianOnly", false) || !record.has("profile")) { notifyExport(false); return; } }
            // Drops MIME parameters and lowercases the type, so "Audio/WebM; codecs=opus" becomes
            // "audio/webm".
            String normalizedMime = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            // Before API 29, MediaStore has no relative path, so the file goes into this app's own
            // external Downloads directory, and a file with the same name is overwritten.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if (directory == null) throw new IllegalStateException("App downloads unavailable"); try (FileOutputStream output = new FileOutputStream(new File(directory, fileName))) { output.write(bytes); } notifyExport(true); return; }
            // IS_PENDING set to 1 hides the new Downloads entry from other apps until the bytes
            // are fully written.
            ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); values.put(MediaStore.MediaColumns.MIME_TYPE, normalizedMime); values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DomiKids"); values.put(MediaStore.MediaColumns.IS_PENDING, 1); Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values); if (uri == null) throw new IllegalStateException("Downloads unavailable");
            // A failed write deletes the half-made MediaStore row before the error is rethrown to
            // the outer catch.
            try (OutputStream output = getContentResolver().openOutputStream(uri)) { if (output == null) throw new IllegalStateException("No writable output"); output.write(bytes); } catch (Exception writeError) { getContentResolver().delete(uri, null, null); throw writeError; }
            // Clearing IS_PENDING publishes the finished file in Downloads/DomiKids.
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); getContentResolver().update(uri, values, null, null);
            notifyExport(true);
        } catch (Exception error) { notifyExport(false); } }); } }
    /**
     * Stops page camera and studio activity before pausing the WebView, so capture does not go on
     * while the screen is hidden.
     */
    @Override protected void onPause() { activityInForeground = false; if (web != null) { web.evaluateJavascript("(function(){if(typeof stopCreativeDevices==='function')stopCreativeDevices();if(window.DomiR2Studio)window.DomiR2Studio.suspend();})()", null); web.onPause(); } super.onPause(); }
    /**
     * Leaving the foreground locks the session, except during the file-picker hand-off.
     */
    @Override protected void onStop() { if (!trustedPickerHandOff && !privacyLocked && !privacyLockInProgress) lockParentSession(); super.onStop(); }
    /**
     * Resuming after a background lock whose wipe has finished reopens HOME through
     * resumeOwnerAfterLock.
     */
    @Override protected void onResume() { super.onResume(); activityInForeground = true; if (web != null) { web.onResume(); resumeOwnerAfterLock(); } }
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }
    /**
     * When locked, Back falls through to the default action; otherwise it goes back in web
     * history. At the first page it asks before locking and finishing, and the 3100 ms delay lets
     * the 2800 ms lock fallback run first.
     */
    @Override public void onBackPressed() { if (privacyLocked) { super.onBackPressed(); return; } if (web != null && web.canGoBack()) { web.goBack(); return; } new AlertDialog.Builder(this).setTitle(R.string.exit_title).setMessage(R.string.exit_message).setNegativeButton(R.string.keep_preview, null).setPositiveButton(R.string.lock_exit, (d, i) -> { lockParentSession(); new Handler(Looper.getMainLooper()).postDelayed(this::finish, 3_100L); }).show(); }
    /**
     * Settles any open file chooser with null before the WebView is destroyed, so the page's
     * callback is never left waiting.
     */
    @Override protected void onDestroy() { trustedPickerHandOff = false; if (pendingOwnerFileChooser != null) { pendingOwnerFileChooser.onReceiveValue(null); pendingOwnerFileChooser = null; } if (web != null) { web.stopLoading(); web.loadUrl("about:blank"); web.destroy(); } super.onDestroy(); }
}
