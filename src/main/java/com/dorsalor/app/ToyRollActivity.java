/*
 * Hosts the site in a single WebView and controls what it may do: navigate, locate, upload images
 * and leave the app. Entry intents and in-page navigations both pass through SiteNavigation, and
 * checkout links and foreign https pages go to an external browser. Geolocation prompts and file
 * choosers park their WebView callbacks in fields until a permission or activity result arrives.
 * answerLocation and finishImage are the only places those callbacks are answered and cleared, and
 * onDestroy calls both so none is left pending.
 */
package com.dorsalor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;

public final class ToyRollActivity extends Activity {
  private static final int LOCATION = 101;
  private static final int PICK_IMAGE = 102;
  private static final int CAPTURE_IMAGE = 103;

  private FrameLayout shell;
  private WebView web;
  private LinearLayout offline;
  /**
   * Must be answered exactly once; finishImage does so and nulls it.
   */
  private ValueCallback<Uri[]> imageReply;
  /**
   * Kept after launching the camera so its URI grant can be revoked and an unused file deleted.
   */
  private Uri capture;
  /**
   * URL of the last site page that started loading, or null after a non-site page was stopped; it
   * gates uploads and location.
   */
  private Uri displayed;
  private GeolocationPermissions.Callback locationReply;
  private String locationOrigin;
  private boolean resumed;
  /**
   * True from requestPermissions until its result arrives; new location prompts are refused
   * meanwhile.
   */
  private boolean permissionPending;

  @SuppressWarnings("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    shell = new FrameLayout(this);
    shell.setBackgroundColor(Color.rgb(14, 42, 71));
    // The shell pads itself by system bar, cutout and keyboard insets so the page is never drawn
    // under them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      shell.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }
    setContentView(shell);
    web = new WebView(this);
    shell.addView(web);

    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setUserAgentString(settings.getUserAgentString() + " DorsaLorAndroid/1");
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebViewClient(new SiteClient());
    web.setWebChromeClient(new Chrome());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      BackApi33.install(this);
    }
    // restoreState returns null when nothing usable was saved, so both a fresh start and a failed
    // restore load from the launch intent. After a good restore, displayed is reseeded from the
    // restored URL.
    if (saved == null || web.restoreState(saved) == null) {
      openEntry(getIntent());
    } else if (web.getUrl() != null) {
      displayed = Uri.parse(web.getUrl());
    }
  }

  private void openEntry(Intent intent) {
    Uri uri = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
        ? intent.getData()
        : null;
    Uri checkout = SiteNavigation.browserCheckout(uri);
    if (checkout != null) {
      // An empty WebView first loads HOME, so that returning from the browser shows the site
      // instead of a blank view.
      if (web.getUrl() == null) {
        web.loadUrl(SiteNavigation.HOME);
      }
      openBrowser(checkout);
    } else {
      web.loadUrl(SiteNavigation.launch(uri));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      openEntry(intent);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    web.saveState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    web.onResume();
    // A location prompt whose permission result came while paused is answered here, unless the
    // permission dialog is still open.
    if (!permissionPending && locationReply != null) {
      answerLocation(canLocate());
    }
  }

  @Override
  protected void onPause() {
    resumed = false;
    web.onPause();
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Pending callbacks are answered before the WebView is destroyed; finishImage(null) also
    // deletes an unused capture file.
    answerLocation(false);
    finishImage(null);
    web.setWebChromeClient(null);
    shell.removeView(web);
    web.destroy();
    super.onDestroy();
  }

  /**
   * An offline screen counts as one back step that reloads HOME. Otherwise web history is used,
   * and false lets the system handle back.
   */
  private boolean backInApp() {
    if (offline != null) {
      clearOffline();
      web.loadUrl(SiteNavigation.HOME);
      return true;
    }
    if (web.canGoBack()) {
      web.goBack();
      return true;
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    if (!backInApp()) {
      super.onBackPressed();
    }
  }

  private static final class BackApi33 {
    /**
     * Only reached when the SDK is 33 or higher; it routes back gestures through the same
     * backInApp logic.
     */
    static void install(ToyRollActivity activity) {
      activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          () -> {
            if (!activity.backInApp()) {
              activity.finishAfterTransition();
            }
          });
    }
  }

  /**
   * Both the last started page and the WebView's current URL must be the request page.
   */
  private boolean requestScreen() {
    String current = web.getUrl();
    return SiteNavigation.request(displayed)
        && current != null
        && SiteNavigation.request(Uri.parse(current));
  }

  private boolean canLocate() {
    return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  private void answerLocation(boolean allow) {
    if (locationReply != null) {
      // The grant is re-checked at answer time: it needs allow, the activity still resumed and the
      // request screen still showing. The last argument false means WebView never remembers the
      // decision.
      locationReply.invoke(
          locationOrigin,
          allow && resumed && requestScreen(),
          false);
    }
    locationReply = null;
    locationOrigin = null;
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == LOCATION) {
      permissionPending = false;
      // When permission was granted while paused, the answer waits for onResume. A denial is
      // answered at once as false.
      if (resumed || !canLocate()) {
        answerLocation(canLocate());
      }
    }
  }

  private void finishImage(Uri uri) {
    if (imageReply != null) {
      // A null array tells WebView the chooser was cancelled.
      imageReply.onReceiveValue(uri == null ? null : new Uri[] {uri});
    }
    imageReply = null;
    if (capture != null) {
      // The camera app's grant is always revoked. The file is deleted only when it was not
      // delivered, so a delivered capture stays until create prunes it a day later.
      revokeUriPermission(capture, Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      if (uri == null) {
        CameraCaptureProvider.file(this, capture).delete();
      }
      capture = null;
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_IMAGE && request != CAPTURE_IMAGE) {
      return;
    }
    Uri chosen = null;
    // A result counts only if a chooser is still waiting and the page is still on the site. A
    // capture counts only if the camera wrote at least one byte.
    if (result == Activity.RESULT_OK
        && imageReply != null
        && SiteNavigation.site(displayed)) {
      if (request == CAPTURE_IMAGE
          && capture != null
          && CameraCaptureProvider.file(this, capture).length() > 0) {
        chosen = capture;
      } else if (request == PICK_IMAGE
          && data != null
          && (chosen = data.getData()) != null
          && (!ContentResolver.SCHEME_CONTENT.equals(chosen.getScheme())
              || chosen.getAuthority() == null
              || CameraCaptureProvider.AUTHORITY.equals(chosen.getAuthority()))) {
        // Only content URIs from other providers are accepted from the picker.
        chosen = null;
      }
    }
    finishImage(chosen);
  }

  private void pickImage() {
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pick.addCategory(Intent.CATEGORY_OPENABLE);
    pick.setType("image/*");
    startActivityForResult(pick, PICK_IMAGE);
  }

  private void takePhoto() throws IOException {
    // capture is set before launch so onActivityResult and finishImage can find it. If no camera
    // app exists, the empty file is removed and the picker is opened instead.
    capture = CameraCaptureProvider.create(this);
    Intent shoot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    shoot.putExtra(MediaStore.EXTRA_OUTPUT, capture);
    // The URI also goes into ClipData so the read and write grant flags apply to it.
    shoot.setClipData(ClipData.newRawUri("photo", capture));
    shoot.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    try {
      startActivityForResult(shoot, CAPTURE_IMAGE);
    } catch (ActivityNotFoundException noCamera) {
      CameraCaptureProvider.file(this, capture).delete();
      capture = null;
      pickImage();
    }
  }

  private boolean openBrowser(Uri destination) {
    Intent browser = new Intent(Intent.ACTION_VIEW, destination);
    browser.addCategory(Intent.CATEGORY_BROWSABLE);
    // Prefer the default browser; otherwise let the system pick any browser app.
    Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"));
    probe.addCategory(Intent.CATEGORY_BROWSABLE);
    // A placeholder https link is resolved to learn the default browser. A null result, the system
    // resolver ("android") or this app itself means there is no usable default, so a selector for
    // any browser-category app is used.
    ResolveInfo defaultBrowser = getPackageManager().resolveActivity(
        probe, PackageManager.MATCH_DEFAULT_ONLY);
    if (defaultBrowser == null
        || "android".equals(defaultBrowser.activityInfo.packageName)
        || getPackageName().equals(defaultBrowser.activityInfo.packageName)) {
      browser.setSelector(new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_APP_BROWSER));
    } else {
      browser.setPackage(defaultBrowser.activityInfo.packageName);
    }
    Bundle extras = new Bundle();
    extras.putBinder("android.support.customtabs.extra.SESSION", null);
    browser.putExtras(extras);
    try {
      startActivity(browser);
      return true;
    } catch (ActivityNotFoundException noBrowser) {
      Toast.makeText(this, "Open a browser to continue.", Toast.LENGTH_LONG).show();
      return false;
    }
  }

  private void clearOffline() {
    if (offline != null) {
      shell.removeView(offline);
      offline = null;
    }
    web.setVisibility(View.VISIBLE);
  }

  private void showOffline() {
    // At most one offline view exists at a time, and none is shown while the activity is
    // finishing.
    if (offline != null || isFinishing()) {
      return;
    }
    web.setVisibility(View.GONE);
    offline = new LinearLayout(this);
    offline.setOrientation(LinearLayout.VERTICAL);
    offline.setGravity(Gravity.CENTER);
    offline.setPadding(32, 32, 32, 32);
    offline.setBackgroundColor(Color.WHITE);
    TextView message = new TextView(this);
    message.setText("Kitehaven could not connect.");
    message.setTextSize(20);
    offline.addView(message);
    Button retry = new Button(this);
    retry.setText("Open my account again");
    retry.setOnClickListener(view -> {
      clearOffline();
      web.loadUrl(SiteNavigation.HOME);
    });
    offline.addView(retry);
    shell.addView(offline);
  }

  private final class SiteClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Subframes may load any https URL and nothing else. For the main frame: checkout links go
      // to the browser, site pages stay, other https pages go to the browser, and mailto or tel
      // open only on a user gesture. Anything else is swallowed.
      if (!request.isForMainFrame()) {
        return !SiteNavigation.https(uri);
      }
      Uri checkout = SiteNavigation.browserCheckout(uri);
      if (checkout != null) {
        openBrowser(checkout);
        return true;
      }
      if (SiteNavigation.site(uri)) {
        return false;
      }
      if (SiteNavigation.https(uri)) {
        openBrowser(uri);
      } else if (request.hasGesture()
          && ("mailto".equals(uri.getScheme()) || "tel".equals(uri.getScheme()))) {
        try {
          startActivity(new Intent("tel".equals(uri.getScheme())
              ? Intent.ACTION_DIAL
              : Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException none) {
          Toast.makeText(ToyRollActivity.this, "No app available.", Toast.LENGTH_SHORT).show();
        }
      }
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      displayed = Uri.parse(url);
      // Any non-site page that starts is stopped, and displayed is cleared so uploads and location
      // are refused. A new site page cancels a pending location prompt.
      if (!SiteNavigation.site(displayed)) {
        web.stopLoading();
        displayed = null;
        return;
      }
      answerLocation(false);
      clearOffline();
    }

    @Override
    public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error) {
      // Only main-frame site failures show the offline screen; subresource and foreign errors are
      // ignored.
      if (request.isForMainFrame() && SiteNavigation.site(request.getUrl())) {
        showOffline();
      }
    }
  }

  private final class Chrome extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(
        String origin,
        GeolocationPermissions.Callback callback) {
      // Refused at once unless the app is in the foreground on the request screen, the origin is
      // the bare site origin and no permission dialog is open.
      if (!resumed || !requestScreen() || !SiteNavigation.locationOrigin(origin) || permissionPending) {
        callback.invoke(origin, false, false);
        return;
      }
      locationOrigin = origin;
      locationReply = callback;
      if (canLocate()) {
        answerLocation(true);
        return;
      }
      // The system dialog is requested at most once, as recorded in preferences. After that, a
      // prompt without permission is denied silently.
      if (getPreferences(MODE_PRIVATE).getBoolean("asked_for_job_location", false)) {
        answerLocation(false);
        return;
      }
      getPreferences(MODE_PRIVATE).edit()
          .putBoolean("asked_for_job_location", true)
          .apply();
      permissionPending = true;
      requestPermissions(new String[] {
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.ACCESS_FINE_LOCATION
      }, LOCATION);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
      answerLocation(false);
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        FileChooserParams params) {
      // Any earlier chooser is cancelled first so its callback is not left unanswered before the
      // new one is stored.
      finishImage(null);
      imageReply = callback;
      if (!resumed || !SiteNavigation.site(displayed)) {
        finishImage(null);
        return true;
      }
      try {
        if (params.isCaptureEnabled()) {
          takePhoto();
        } else {
          pickImage();
        }
      } catch (ActivityNotFoundException | IOException | SecurityException none) {
        finishImage(null);
        Toast.makeText(ToyRollActivity.this,
            "Could not open the camera or photo picker.",
            Toast.LENGTH_SHORT).show();
      }
      return true;
    }
  }
}
