/*
 * Drives OriginalWebActivity under Robolectric by reaching into its view tree and the shadowed
 * WebView. The tests call the web and chrome client callbacks directly and invoke the JavaScript
 * bridges from a separate thread. start builds the screen for a section, and the helpers read the
 * header, status line, offline banner and last loaded URL from fixed child positions. Dialogs are
 * settled through click, while idle and idleFor advance the main looper so posted and delayed
 * work, such as the lock fallback and picker timeouts, runs before each assertion.
 */
package com.talsabex.domikids.guardian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The two shadows replace the platform's file-chooser result parsing and make getUrl fail off the
 * main thread, as noted on each class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OriginalWebActivityTest.PickerResult.class, OriginalWebActivityTest.UiThreadWebView.class})
public class OriginalWebActivityTest {
  private static final String SITE = "https://app-host.example";
  private static final String HOME = SITE + "/app/";
  private static final String CREATOR = SITE + "/teens.html";
  // The basic-auth realm the family gateway answers with a dialog; any other realm is cancelled at
  // once, as familyGatewayCancelsOutsideTheFamilyEntry shows.
  private static final String REALM = "Domi Kids PRIVATE adult staging - no real children";

  // JUnit makes a new test instance per test, so these start empty each time and are filled by
  // start.
  private ActivityController<OriginalWebActivity> controller;
  private OriginalWebActivity activity;
  private WebView web;

  // A null section is allowed and leads to HOME; setup runs create, start and resume before the
  // looper is flushed.
  private void start(String section) {
    controller = Robolectric.buildActivity(OriginalWebActivity.class, new Intent().putExtra("section", section)).setup();
    activity = controller.get();
    idle();
    // Index 4 depends on the layout order header, status, progress bar, offline banner, WebView;
    // reordering the screen breaks every helper here.
    web = (WebView) root().getChildAt(4);
  }

  // Runs only tasks that are due now; delayed work such as lock fallbacks needs idleFor with an
  // explicit duration.
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  private LinearLayout root() { return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
  private LinearLayout header() { return (LinearLayout) root().getChildAt(0); }
  private String status() { return ((TextView) root().getChildAt(1)).getText().toString(); }
  private TextView offline() { return (TextView) root().getChildAt(3); }
  // Matches the header child by its text and fails with the label if none matches, so a renamed
  // button shows up as a clear assertion error.
  private void press(String label) { for (int i = 0; i < header().getChildCount(); i++) { TextView view = (TextView) header().getChildAt(i); if (label.contentEquals(view.getText())) { view.performClick(); idle(); return; } } throw new AssertionError(label); }
  // This is the argument of the last loadUrl call, not the page the WebView reports, so reload and
  // goBack leave it unchanged.
  private String url() { return shadowOf(web).getLastLoadedUrl(); }

  // Picks the first public method with the given name, with no overload matching, and returns
  // whatever the bridge method returned.
  private Object bridge(String name, String method, Object... args) throws Exception {
    Object target = shadowOf(web).getJavascriptInterface(name);
    for (Method candidate : target.getClass().getMethods()) if (candidate.getName().equals(method)) {
      // Pages reach a bridge on the WebView's own background thread, as on a device.
      candidate.setAccessible(true); FutureTask<Object> call = new FutureTask<>(() -> candidate.invoke(target, args));
      // get blocks the test thread until the bridge returns and rethrows its failure wrapped in
      // ExecutionException; idle then runs whatever the bridge posted to the UI thread. Because
      // UiThreadWebView makes getUrl throw off the main thread, a bridge that reads the WebView's
      // URL from its own thread fails here.
      new Thread(call, "JavaBridge").start(); Object result = call.get(); idle(); return result;
    }
    // Reached only when the named interface has no method with that name.
    throw new AssertionError(method);
  }

  // A dynamic proxy answering only getUrl and isForMainFrame; every other method returns null, and
  // a null returned for a primitive result such as a boolean throws NullPointerException, so the
  // clients under test may consult only these two.
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  // Presses a button of the most recent dialog by its BUTTON_POSITIVE or BUTTON_NEGATIVE constant
  // and lets the resulting work run.
  private static void click(int button) { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); dialog.getButton(button).performClick(); idle(); }

  /** Stands in for the device's WebView provider, which reads the picker's answer on a phone. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class PickerResult {
    /**
     * Returns a one-element array holding the result's data Uri only for RESULT_OK with data
     * present; RESULT_CANCELED with null data, for example, yields null.
     */
    @Implementation protected static Uri[] parseResult(int resultCode, Intent data) { return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null; }
  }

  /** Refuses use off the UI thread, as the device's WebView does. */
  @Implements(WebView.class)
  public static class UiThreadWebView extends ShadowWebView {
    /**
     * Throws on any thread other than the main looper's and otherwise returns what the stock
     * shadow reports.
     */
    @Implementation @Override protected String getUrl() { if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView used off the UI thread"); return super.getUrl(); }
  }

  /** Records how the screen settles a basic-auth challenge. */
  private static final class Auth extends HttpAuthHandler {
    /**
     * Stays null while the challenge is neither proceeded nor cancelled, which is how a test sees
     * a dialog still open.
     */
    String answer;
    @Override public void proceed(String user, String password) { answer = user + ":" + password; }
    @Override public void cancel() { answer = "cancel"; }
  }

  /** Records how the screen settles a camera or microphone request. */
  private static final class Capture extends PermissionRequest {
    final String origin; final String[] resources; String answer;
    Capture(String origin, String... resources) { this.origin = origin; this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    /**
     * Records how many resources were granted, so granting video and audio together reads as
     * "grant 2".
     */
    @Override public void grant(String[] granted) { answer = "grant " + granted.length; }
    @Override public void deny() { answer = "deny"; }
  }

  // Calls the installed web client directly with a fresh handler, then idles so any credential
  // dialog is shown before the caller inspects it.
  private Auth auth(String host, String realm) {
    Auth handler = new Auth();
    shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, realm);
    idle();
    return handler;
  }

  // Hands the request to the chrome client and flushes the looper, so an immediate deny is already
  // recorded when the request is returned.
  private Capture capture(Capture request) { shadowOf(web).getWebChromeClient().onPermissionRequest(request); idle(); return request; }

  // The callback is answers::add, so each settlement appends one entry; passing the same list to
  // later calls keeps every answer in order. The params argument is null, and the true result
  // means the client took charge of the chooser.
  private List<Uri[]> choose(List<Uri[]> answers) {
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null));
    return answers;
  }

  // The cookie set before start must be gone afterwards, which shows start clears stored cookies
  // as well as history and cache.
  @Test public void startWipesStorageShowsTheHeaderAndLoadsHome() {
    CookieManager.getInstance().setCookie(SITE, "session=old");
    start(null);
    assertNull(CookieManager.getInstance().getCookie(SITE));
    // Six header children; only the five labels pressed elsewhere are relied on by name.
    assertEquals(6, header().getChildCount());
    assertEquals("Private portal", status());
    assertTrue(root().getChildAt(2) instanceof ProgressBar);
    assertEquals(View.GONE, offline().getVisibility());
    assertTrue(shadowOf(web).wasClearHistoryCalled() && shadowOf(web).wasClearCacheCalled());
    assertEquals(HOME, url());
  }

  @Test public void familyLaunchOpensTheGuardianPage() {
    start("family");
    assertEquals(SITE + "/guardian/", url());
  }

  // Before Lock each button loads its page or reloads; after Lock the URL stays HOME and the
  // reload count stays at 1, so every button is ignored.
  @Test public void headerButtonsNavigateAndStayInertWhileLocking() {
    start("owner");
    press("Owner"); assertEquals(SITE + "/owner/", url());
    press("Family"); assertEquals(SITE + "/guardian/", url());
    press("Home"); assertEquals(HOME, url());
    press("↻"); assertEquals(1, shadowOf(web).getReloadInvocations());
    press("Lock");
    press("Owner"); press("Family"); press("Home"); press("↻");
    assertEquals(HOME, url());
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test public void navigationGuardRefusesOtherHostsAndTellsOnlyTheMainFrame() {
    start(null);
    // A false result lets the WebView load the page itself; true means the load was blocked.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(SITE + "/owner/", true)));
    // A foreign subframe is blocked without any message, as the zero toast count shows.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://elsewhere.example/", false)));
    assertEquals(0, ShadowToast.shownToastCount());
    // An http URL on the same host is still refused, and because it is a main-frame load the user
    // is told why.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://app-host.example/app/", true)));
    assertEquals("Only the portal's own pages can open here", ShadowToast.getTextOfLatestToast());
    press("Lock");
    // Once locking has begun, even a same-site main-frame page is blocked.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(SITE + "/owner/", true)));
  }

  @Test public void sslErrorCancelsAndFailedLoadShowsTheRetryBanner() {
    start(null);
    boolean[] cancelled = new boolean[1];
    // The handler is an anonymous subclass that only records cancel; the null error shows the
    // client does not need the error details to refuse.
    shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
    assertTrue(cancelled[0]);
    assertEquals("Secure connection failed", status());
    // A failed subresource such as an image leaves the offline banner hidden.
    shadowOf(web).getWebViewClient().onReceivedError(web, request(SITE + "/logo.png", false), null);
    assertEquals(View.GONE, offline().getVisibility());
    // Loading /owner/ first gives the main-frame failure that follows a page to belong to.
    web.loadUrl(SITE + "/owner/");
    shadowOf(web).getWebViewClient().onReceivedError(web, request(SITE + "/owner/", true), null);
    assertEquals("The portal could not be reached", status());
    assertEquals(View.VISIBLE, offline().getVisibility());
    // Tapping the banner reloads HOME and hides it again.
    offline().performClick();
    assertEquals(HOME, url());
    assertEquals(View.GONE, offline().getVisibility());
  }

  @Test public void finishedTrustedPagesAreReadyAndOnlyExportPagesGetTheHook() {
    start(null);
    // A finish for a foreign URL leaves the status at its starting text.
    shadowOf(web).getWebViewClient().onPageFinished(web, "https://elsewhere.example/");
    assertEquals("Private portal", status());
    shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
    assertEquals("Ready", status());
    // HOME becomes Ready without any script being run, while the creator page gets the injected
    // script that names the site's blob origin.
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    shadowOf(web).getWebViewClient().onPageFinished(web, CREATOR);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("blob:https://app-host.example/"));
  }

  @Test public void familyGatewayAsksForCredentialsAndProceeds() {
    start(null);
    press("Family");
    Auth handler = auth("app-host.example", REALM);
    // The dialog's custom view holds the user field at index 0 and the password field at index 1.
    ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    ((EditText) form.getChildAt(0)).setText("adult");
    ((EditText) form.getChildAt(1)).setText("secret");
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("adult:secret", handler.answer);
    // After proceeding, the password field is emptied so the secret does not stay in the dialog.
    assertEquals("", ((EditText) form.getChildAt(1)).getText().toString());
  }

  @Test public void familyGatewayCancelsOutsideTheFamilyEntry() {
    start("family");
    // A wrong host or a wrong realm is cancelled without showing any dialog.
    assertEquals("cancel", auth("other.example", REALM).answer);
    assertEquals("cancel", auth("app-host.example", "Another realm").answer);
    // Three challenges are each declined through the dialog's negative button.
    for (int attempt = 0; attempt < 3; attempt++) { Auth handler = auth("app-host.example", REALM); click(AlertDialog.BUTTON_NEGATIVE); assertEquals("cancel", handler.answer); }
    // Clearing the recorded dialogs lets the next assertion prove that the fourth challenge is
    // cancelled without a new dialog.
    ShadowAlertDialog.reset();
    assertEquals("cancel", auth("app-host.example", REALM).answer);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    press("Family");
    // Pressing Family again re-opens the gateway, so this challenge stays pending with no answer
    // yet.
    assertNull(auth("app-host.example", REALM).answer);
    press("Owner");
    // After moving to the Owner page the same challenge is cancelled again.
    assertEquals("cancel", auth("app-host.example", REALM).answer);
  }

  @Test public void familyGatewayRefusesContinueOnceLockingBegan() {
    start("family");
    // The credential dialog is left open while Lock is pressed.
    Auth handler = auth("app-host.example", REALM);
    press("Lock");
    // Pressing Continue after locking began still cancels the challenge.
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("cancel", handler.answer);
  }

  @Test public void lockLogsOutWipesAndUnlocksToHome() throws Exception {
    start(null);
    press("Owner");
    press("Lock");
    assertEquals("Locking…", status());
    // Locking runs page script that ends by calling back into DomiPrivateExport.finishLock.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("DomiPrivateExport.finishLock()"));
    // The cookie is set after Lock so the check below proves that finishLock itself clears
    // cookies.
    CookieManager.getInstance().setCookie(SITE, "session=parent");
    // Calling the bridge stands in for the page script reaching finishLock, which ends in Locked
    // with HOME loaded.
    bridge("DomiPrivateExport", "finishLock");
    assertNull(CookieManager.getInstance().getCookie(SITE));
    assertEquals("Locked", status());
    assertEquals(HOME, url());
  }

  @Test public void leavingTheScreenLocksAfterTheFallbackAndResumeUnlocks() {
    start(null);
    press("Owner");
    // Leaving the screen starts locking, but no page script answers here, so only the timed
    // fallback can finish it.
    controller.pause().stop();
    assertEquals("Locking…", status());
    // 2.8 s of looper time is enough here for the fallback to wipe the screen to about:blank.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
    assertEquals("Locked", status());
    assertEquals("about:blank", url());
    // While locked, Owner stays inert and about:blank remains loaded.
    press("Owner");
    assertEquals("about:blank", url());
    // Coming back through restart and resume loads HOME again.
    controller.restart().resume();
    assertEquals(HOME, url());
  }

  @Test public void homeUnlocksOnlyAfterTheWipe() {
    start(null);
    controller.pause().stop();
    // Home is ignored while locking is still in progress.
    press("Home");
    assertEquals("Locking…", status());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
    // After the wipe, Home reopens the portal and asks the user to sign in again.
    press("Home");
    assertEquals("Session reopened. Sign in again to continue.", status());
    assertEquals(HOME, url());
  }

  @Test public void backGoesBackThenAsksAndLocksBeforeFinishing() {
    start(null);
    // With history, back only steps back once, as the goBack count shows.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    // Without history, back asks first, and confirming starts a lock that finishes the activity
    // only after 3.1 s of looper time.
    activity.onBackPressed();
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Locking…", status());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals("Locked", status());
    assertTrue(activity.isFinishing());
  }

  @Test public void creatorExportLandsInDownloadsThroughMediaStore() throws Exception {
    start(null);
    web.loadUrl(CREATOR);
    // Ten bytes: the eight-byte PNG signature plus two more, showing that bytes after the
    // signature are kept.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1};
    // The mixed-case MIME type with a parameter is accepted and stored as the bare lowercase type.
    bridge("DomiPrivateExport", "save", "frame-one.png", "Image/PNG; q=1", Base64.encodeToString(png, Base64.NO_WRAP));
    assertEquals("Export saved to Downloads/DomiKids", ShadowToast.getTextOfLatestToast());
    // Looks the saved row up by display name to check the Downloads subfolder, the stored type and
    // IS_PENDING 0, meaning the entry was published.
    try (Cursor row = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {"frame-one.png"}, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("Download/DomiKids", row.getString(1));
      assertEquals("image/png", row.getString(2));
      assertEquals(0, row.getInt(3));
      // The stored file must match the decoded bytes exactly.
      try (InputStream saved = activity.getContentResolver().openInputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getString(0)))) { assertArrayEquals(png, saved.readAllBytes()); }
    }
  }

  @Test public void exportIsRefusedOffExportPagesAndForBadContent() throws Exception {
    start(null);
    String png = Base64.encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Base64.NO_WRAP);
    // A valid PNG is still refused on HOME, which is not an export page.
    bridge("DomiPrivateExport", "save", "frame.png", "image/png", png);
    assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
    web.loadUrl(CREATOR);
    bridge("DomiPrivateExport", "save", "frame.png", "image/png", Base64.encodeToString("not a png".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    // Two toasts in total show that each refusal reports once and nothing else was shown.
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
    web.loadUrl(SITE + "/guardian/");
    // Profile JSON with guardianOnly false is refused on the guardian page.
    String json = "{\"scope\":\"ONE_GUARDIAN_OWNED_SYNTHETIC_PROFILE\",\"guardianOnly\":false,\"profile\":{}}";
    bridge("DomiPrivateExport", "save", "domi-kids-private-profile-0123abcd.json", "application/json", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
  }

  @Test public void guardianProfileExportIsSaved() throws Exception {
    start("family");
    String json = "{\"scope\":\"ONE_GUARDIAN_OWNED_SYNTHETIC_PROFILE\",\"guardianOnly\":true,\"profile\":{}}";
    // The same profile with guardianOnly true and a charset parameter is saved when the screen
    // starts in the family section.
    bridge("DomiPrivateExport", "save", "domi-kids-private-profile-0123abcd.json", "application/json; charset=utf-8", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    assertEquals("Export saved to Downloads/DomiKids", ShadowToast.getTextOfLatestToast());
  }

  @Test public void marketLinksOpenOnlyFromMarketPages() throws Exception {
    start(null);
    // On HOME the store link is ignored, and no activity is started.
    bridge("DomiPrivateExport", "openMarketStore", "https://apps.vendor.com/item");
    assertNull(shadowOf(activity).getNextStartedActivity());
    web.loadUrl(SITE + "/owner/");
    // On the owner page a literal IP address is still refused.
    bridge("DomiPrivateExport", "openMarketStore", "https://127.0.0.1/item");
    assertNull(shadowOf(activity).getNextStartedActivity());
    bridge("DomiPrivateExport", "openMarketStore", "https://apps.vendor.com/item");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://apps.vendor.com/item", view.getDataString());
    // An accepted link leaves the app as a browsable ACTION_VIEW intent that carries the URL
    // unchanged.
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test public void marketLinkWithoutABrowserSaysSo() throws Exception {
    start(null);
    web.loadUrl(SITE + "/index.html");
    // With activity checking on, starting an intent that nothing resolves throws, which the screen
    // reports as a toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    bridge("DomiPrivateExport", "openMarketStore", "https://apps.vendor.com/item");
    assertEquals("Browser is unavailable", ShadowToast.getTextOfLatestToast());
  }

  @Test public void installedVersionReportsTheManifest() throws Exception {
    start(null);
    // The bridge returns a JSON string, and its values come from the test build's manifest.
    JSONObject info = new JSONObject((String) bridge("DomiInstalledVersion", "getVersionInfo"));
    assertEquals("android", info.getString("platform"));
    assertEquals("com.talsabex.domikids.guardian", info.getString("package"));
    assertEquals("1.0.0", info.getString("version"));
    assertEquals(1, info.getLong("code"));
  }

  @Test public void creatorCameraIsGrantedAfterConfirmAndRuntimePermission() {
    start(null);
    web.loadUrl(CREATOR);
    Capture request = capture(new Capture(SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    // Confirming the dialog does not grant yet, because the runtime CAMERA and RECORD_AUDIO
    // permissions are asked for first.
    click(AlertDialog.BUTTON_POSITIVE);
    assertNull(request.answer);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // Request code 201 with both permissions granted settles the web request with both resources.
    activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertEquals("grant 2", request.answer);
  }

  @Test public void cameraIsDeniedWhenRefusedOrOutOfPlace() {
    start(null);
    web.loadUrl(CREATOR);
    // With CAMERA already held, confirming grants at once without a runtime prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Capture held = capture(new Capture(SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    click(AlertDialog.BUTTON_POSITIVE);
    assertEquals("grant 1", held.answer);
    Capture declined = capture(new Capture(SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    click(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("deny", declined.answer);
    Capture refused = capture(new Capture(SITE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    click(AlertDialog.BUTTON_POSITIVE);
    // A runtime refusal of RECORD_AUDIO turns the pending request into a deny.
    activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("deny", refused.answer);
    // A foreign origin, a protected-media request or any request from HOME is denied straight
    // away, without a dialog.
    assertEquals("deny", capture(new Capture("https://elsewhere.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)).answer);
    assertEquals("deny", capture(new Capture(SITE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)).answer);
    web.loadUrl(HOME);
    assertEquals("deny", capture(new Capture(SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)).answer);
  }

  @Test public void lockDeniesAPendingCameraRequest() {
    start(null);
    web.loadUrl(CREATOR);
    Capture request = capture(new Capture(SITE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    click(AlertDialog.BUTTON_POSITIVE);
    press("Lock");
    // A request still waiting on its runtime prompt is denied as soon as Lock is pressed.
    assertEquals("deny", request.answer);
  }

  @Test public void filePickerHandsOneContentUriBack() {
    start(null);
    web.loadUrl(CREATOR);
    List<Uri[]> answers = choose(new ArrayList<>());
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps a GET_CONTENT intent.
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // Leaving the screen while a picker is open does not start locking.
    controller.pause().stop();
    assertEquals("Private portal", status());
    Uri picked = Uri.parse("content://media/picked/1");
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    // A content Uri picked with RESULT_OK is passed back as the only answer.
    assertArrayEquals(new Uri[] {picked}, answers.get(0));
    // After the first picker's timer has had time to run, a second picker is opened and 30 s more
    // pass; the list must still hold one answer, so the stale timer does not settle the new
    // picker.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    choose(answers);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("a second picker outlives the first one's timer", 1, answers.size());
  }

  @Test public void filePickerAnswersNullWhenCancelledOffContentOrTooLate() {
    start(null);
    web.loadUrl(CREATOR);
    List<Uri[]> answers = choose(new ArrayList<>());
    // A cancelled pick answers null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    choose(answers);
    // A picked file Uri is answered null, because only content Uris are passed on.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
    choose(answers);
    controller.pause().stop();
    // The third picker is left open, and after 90 s of background time it too is answered null,
    // with the status at Locking….
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertEquals(3, answers.size());
    for (Uri[] answer : answers) assertNull(answer);
    assertEquals("Locking…", status());
  }

  @Test public void lockSettlesAnOpenFilePickerWithNull() {
    start(null);
    web.loadUrl(CREATOR);
    List<Uri[]> answers = choose(new ArrayList<>());
    press("Lock");
    // Lock settles the open picker with a single null answer.
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    // A picker opened after locking is answered null at once.
    assertNull(choose(answers).get(1));
  }
}
