/*
 * The activity's jobs, each started as Android would start it. The tests play only the host's
 * part: the WebView engine's callbacks, the permission dialog, the picker's or camera's result,
 * and which browser, picker or camera apps are installed.
 */
package com.dorsalor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives ToyRollActivity through Robolectric as launcher and VIEW intents, in-page navigation,
 * load errors, the back key, geolocation prompts and file-chooser requests would. Each test first
 * calls start or open, which builds the activity and finds its single WebView. The other helpers
 * then reach that WebView's shadowed clients, or read and consume the intents the activity
 * started. The delivered list gathers every file-chooser answer, so a test can check both the
 * values and their order after several requests.
 */
@RunWith(RobolectricTestRunner.class)
public final class ToyRollActivityTest {
  private static final String HOME = SiteNavigation.HOME;
  /**
   * Both grant flags together; the camera test masks the intent's flags with this value, so each
   * flag must be set whatever other flags the intent carries.
   */
  private static final int GRANTS =
      Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

  /**
   * Each call to start replaces all three fields; after recreate, activity and web must be fetched
   * again because the controller then holds a new instance.
   */
  private ActivityController<ToyRollActivity> controller;
  private ToyRollActivity activity;
  private WebView web;
  /** Every answer a file chooser got, in order; null stands for a cancel. */
  private final List<Uri> delivered = new ArrayList<>();

  private void start(Intent intent) {
    // setup runs the lifecycle through resume, so by the time it returns the WebView exists and
    // its first load has been requested.
    controller = Robolectric.buildActivity(ToyRollActivity.class, intent).setup();
    activity = controller.get();
    web = KitehavenStart.web(activity);
  }

  private String open(String link) {
    start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    // The last loaded URL is the page the activity chose for the link, after its own rewriting.
    return shadowOf(web).getLastLoadedUrl();
  }

  /** The engine starts showing a page, as after a load or an in-page navigation. */
  private void show(String url) {
    // The history entry is pushed first so that the WebView's URL and back history already show
    // this page when onPageStarted runs, as with a real engine.
    shadowOf(web).pushEntryToHistory(url);
    client().onPageStarted(web, url, null);
  }

  private WebViewClient client() {
    return shadowOf(web).getWebViewClient();
  }

  private WebChromeClient chrome() {
    return shadowOf(web).getWebChromeClient();
  }

  private Intent started() {
    // Each call removes and returns the next started intent, and returns null when none is left;
    // tests use the null to show that nothing was started.
    return shadowOf(activity).getNextStartedActivity();
  }

  /** What openBrowser resolves to learn the default browser. */
  private static Intent browserProbe() {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
  }

  private void install(Intent intent, String packageName) {
    // Only a package name is filled in, which is enough for the activity to resolve the intent to
    // that app.
    ResolveInfo app = new ResolveInfo();
    app.activityInfo = new ActivityInfo();
    app.activityInfo.packageName = packageName;
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
  }

  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    // Not a redirect, always GET and with no headers; only the URL, the main-frame flag and the
    // gesture flag vary between cases.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private boolean navigate(String url, boolean mainFrame, boolean gesture) {
    // True means the activity handled or blocked the URL itself; false means the WebView goes on
    // to load it.
    return client().shouldOverrideUrlLoading(web, request(url, mainFrame, gesture));
  }

  /** The page asks for a file; returns the intent the activity started for it. */
  private IntentForResult choose(boolean capture) {
    // The callback keeps only the first URI, or null for a cancel; createIntent returns null, so
    // the intents checked by callers are the ones the activity builds.
    chrome().onShowFileChooser(web, uris -> delivered.add(uris == null ? null : uris[0]),
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
          @Override public boolean isCaptureEnabled() { return capture; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return null; }
        });
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  private void pick(IntentForResult chooser, int result, Uri data) {
    // A null data URI sends no result Intent at all, as a camera does after writing to
    // EXTRA_OUTPUT.
    shadowOf(activity).receiveResult(
        chooser.intent, result, data == null ? null : new Intent().setData(data));
  }

  @Test
  public void launcherOpensHome() {
    start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void linkOpensRebuiltPageOrHome() {
    // Unknown parameters such as utm are dropped and the section is rebuilt alone.
    assertEquals(HOME + "?section=passes", open(HOME + "?section=passes&utm=x"));
    // The payment return's UUID is lowercased in the rebuilt URL.
    assertEquals(HOME + "?paymentReturn=0f8fad5b-d9cb-469f-a165-70867728950e"
            + "&paymentResult=approved",
        open(HOME + "?paymentReturn=0F8FAD5B-D9CB-469F-A165-70867728950E"
            + "&paymentResult=approved"));
    // A foreign host, plain http, an unknown section or a malformed payment return each fall back
    // to HOME instead of failing.
    assertEquals(HOME, open("https://other.example/request?section=passes"));
    assertEquals(HOME, open("http://kitehaven.example/request?section=passes"));
    assertEquals(HOME, open(HOME + "?section=admin"));
    assertEquals(HOME, open(HOME + "?paymentReturn=1&paymentResult=approved&section=passes"));

    // A new link sent to the running activity loads in the same WebView.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "?section=shop")));
    assertEquals(HOME + "?section=shop", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void checkoutGoesToTheBrowser() {
    String link = HOME + "?androidCheckout=1&section=receipts&token=secret";
    // The WebView stays on HOME while the checkout goes to a browser, with token and
    // androidCheckout removed from the URL.
    assertEquals(HOME, open(link));
    Intent browser = started();
    // With no browser installed, the intent names no package and carries a selector with the
    // browser category.
    assertEquals(Uri.parse(HOME + "?section=receipts"), browser.getData());
    assertNull(browser.getPackage());
    assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));

    install(browserProbe(), "org.example.browser");
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    // Once a browser resolves the probe, the intent targets that package directly and has no
    // selector.
    browser = started();
    assertEquals(Uri.parse(HOME + "?section=receipts"), browser.getData());
    assertEquals("org.example.browser", browser.getPackage());
    assertNull(browser.getSelector());

    // No browser app at all. Robolectric's resolver ignores the selector, so the app's own link
    // filter would take the rebuilt checkout URL; a foreign page takes the same openBrowser path.
    shadowOf(activity.getApplication()).checkActivities(true);
    shadowOf(activity.getPackageManager())
        .removeResolveInfosForIntent(browserProbe(), "org.example.browser");
    // The navigation is still consumed; the user is told by a toast instead of a browser opening.
    assertTrue(navigate("https://other.example/pay", true, true));
    assertTrue(ShadowToast.showedToast("Open a browser to continue."));
  }

  @Test
  public void linksInsideThePage() {
    start(new Intent(Intent.ACTION_MAIN));
    // A site page that is not a checkout loads in the WebView and starts nothing.
    assertFalse(navigate(HOME + "?section=shop", true, false));
    assertNull(started());

    // A checkout from inside the page is rebuilt without androidCheckout and sent out like a
    // launch link.
    assertTrue(navigate(HOME + "?androidCheckout=1&packages=1&package=kite_2", true, false));
    assertEquals(Uri.parse(HOME + "?packages=1&package=kite_2"), started().getData());
    assertTrue(navigate("https://other.example/page", true, false));
    assertEquals(Uri.parse("https://other.example/page"), started().getData());

    // Without a gesture, mailto is blocked, and intent: is blocked even with one; both return true
    // but start nothing.
    assertTrue(navigate("mailto:help@kitehaven.example", true, false));
    assertTrue(navigate("intent://x#Intent;end", true, true));
    assertNull(started());
    // With a gesture, mailto becomes ACTION_SENDTO and tel becomes ACTION_DIAL.
    assertTrue(navigate("mailto:help@kitehaven.example", true, true));
    assertEquals(Intent.ACTION_SENDTO, started().getAction());
    assertTrue(navigate("tel:123", true, true));
    assertEquals(Intent.ACTION_DIAL, started().getAction());

    // A sub-frame may load foreign https in place, but plain http in a sub-frame is blocked
    // without opening anything.
    assertFalse(navigate("https://maps.example/embed", false, false));
    assertTrue(navigate("http://maps.example/embed", false, false));
    assertNull(started());
  }

  @Test
  public void offlineScreenReloadsHome() {
    open(HOME + "?section=passes");
    // A sub-frame error leaves the page visible.
    client().onReceivedError(web, request(HOME + "?section=passes", false, false), null);
    assertEquals(View.VISIBLE, web.getVisibility());

    client().onReceivedError(web, request(HOME + "?section=passes", true, false), null);
    assertEquals(View.GONE, web.getVisibility());
    View root = activity.getWindow().getDecorView();
    assertEquals("Kitehaven could not connect.",
        KitehavenStart.find(root, TextView.class).getText().toString());
    Button retry = KitehavenStart.find(root, Button.class);
    assertEquals("Open my account again", retry.getText().toString());
    // Retry brings back the WebView, removes the button and loads HOME, not the page that failed.
    retry.performClick();
    assertEquals(View.VISIBLE, web.getVisibility());
    assertNull(KitehavenStart.find(root, Button.class));
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

    web.loadUrl(HOME + "?section=shop");
    client().onReceivedError(web, request(HOME + "?section=shop", true, false), null);
    // Back on the offline screen acts as retry and does not finish the activity.
    activity.onBackPressed();
    assertEquals(View.VISIBLE, web.getVisibility());
    assertNull(KitehavenStart.find(root, Button.class));
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backUsesWebHistoryThenLeaves() {
    start(new Intent(Intent.ACTION_MAIN));
    show(HOME);
    show(HOME + "?section=shop");
    // Two history entries let back go back in the WebView once.
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    // With no earlier page left, back finishes the activity without another goBack.
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void locationOnlyForTheRequestPage() {
    start(new Intent(Intent.ACTION_MAIN));
    List<String> answers = new ArrayList<>();
    GeolocationPermissions.Callback callback =
        (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
    // A non-request page, or a foreign origin even on HOME, is refused at once with allow and
    // retain false, and the system permission dialog is never shown.
    show("https://kitehaven.example/help");
    chrome().onGeolocationPermissionsShowPrompt("https://kitehaven.example", callback);
    show(HOME);
    chrome().onGeolocationPermissionsShowPrompt("https://other.example", callback);
    assertEquals(List.of("https://kitehaven.example false false",
        "https://other.example false false"), answers);
    assertNull(shadowOf(activity).getLastRequestedPermission());

    // The site origin on the request page gets no answer yet; the activity asks for coarse and
    // fine location first.
    chrome().onGeolocationPermissionsShowPrompt("https://kitehaven.example", callback);
    assertEquals(2, answers.size());
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION}, asked);
    shadowOf(activity.getApplication()).grantPermissions(asked);
    // A result of 0 is PERMISSION_GRANTED, after which the waiting callback is answered with allow
    // true and retain false.
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission()
        .requestCode, asked, new int[] {0, 0});
    assertEquals("https://kitehaven.example true false", answers.get(2));

    // A later start without the permission is refused, and the dialog is not shown again.
    shadowOf(activity.getApplication()).denyPermissions(asked);
    start(new Intent(Intent.ACTION_MAIN));
    show(HOME);
    chrome().onGeolocationPermissionsShowPrompt("https://kitehaven.example/", callback);
    assertEquals("https://kitehaven.example/ false false", answers.get(3));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void photoFromThePicker() {
    start(new Intent(Intent.ACTION_MAIN));
    show(HOME);
    IntentForResult chooser = choose(false);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
    assertEquals("image/*", chooser.intent.getType());
    Uri photo = Uri.parse("content://com.example.photos/image/7");
    pick(chooser, Activity.RESULT_OK, photo);

    // A file URI or one from the app's own camera provider is delivered as null, and so is a
    // cancel, even when it carries a URI.
    pick(choose(false), Activity.RESULT_OK, Uri.parse("file:///sdcard/secret.jpg"));
    pick(choose(false), Activity.RESULT_OK,
        Uri.parse("content://com.dorsalor.app.camera/0f8fad5b-d9cb-469f-a165-70867728950e.jpg"));
    pick(choose(false), Activity.RESULT_CANCELED, photo);
    assertEquals(Arrays.asList(photo, null, null, null), delivered);
  }

  @Test
  public void photoFromTheCamera() throws Exception {
    start(new Intent(Intent.ACTION_MAIN));
    show(HOME);
    IntentForResult camera = choose(true);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The output is a provider content URI, and the intent grants the camera app read and write
    // access to it.
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("content", output.getScheme());
    assertEquals(CameraCaptureProvider.AUTHORITY, output.getAuthority());
    assertEquals(GRANTS, camera.intent.getFlags() & GRANTS);
    // The test writes to it, as the camera app would.
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      out.write(new byte[] {1, 2, 3});
    }
    // The camera returns no data, so the activity delivers its own output URI.
    pick(camera, Activity.RESULT_OK, null);
    assertEquals(List.of(output), delivered);

    camera = choose(true);
    Uri empty = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // A success with nothing written delivers null, and the empty capture file is deleted.
    pick(camera, Activity.RESULT_OK, null);
    assertNull(delivered.get(1));
    assertFalse(CameraCaptureProvider.file(activity, empty).exists());

    // No camera app: the picker opens instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    // Only a picker for openable images is installed, so with strict checks the capture request
    // falls back to it.
    install(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), "org.example.files");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, choose(true).intent.getAction());
  }

  @Test
  public void recreationKeepsThePageAndDestroyCancelsTheChooser() {
    start(new Intent(Intent.ACTION_MAIN));
    show(HOME + "?section=passes");
    // The saved state brings back the section page, not HOME, in the new WebView.
    controller.recreate();
    activity = controller.get();
    web = KitehavenStart.web(activity);
    assertEquals(HOME + "?section=passes", web.getUrl());
    assertEquals(HOME + "?section=passes", shadowOf(web).getLastLoadedUrl());

    // The restored page still counts as the site, so the picker opens.
    assertNotNull(choose(false));
    // Nothing is delivered while the chooser is still open.
    assertTrue(delivered.isEmpty());
    // Destroying the activity answers the pending chooser with null, as a cancel.
    controller.pause().stop().destroy();
    assertEquals(Collections.singletonList(null), delivered);
  }
}
