/*
 * Starts the app as Android would, with Robolectric as the host: a VIEW intent for the link given
 * as -Dlink, or the launcher intent when none is given. Run on demand (see README), not among the
 * tests; it prints the URL that the WebView opened and what was handed to a browser.
 */
package com.dorsalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class KitehavenStart {
  @Test
  public void start() {
    String link = System.getProperty("link", "");
    Intent intent = link.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    Activity activity = Robolectric.buildActivity(ToyRollActivity.class, intent).setup().get();
    System.out.println("opened: " + shadowOf(web(activity)).getLastLoadedUrl());
    Intent browser = shadowOf(activity).getNextStartedActivity();
    System.out.println("browser: " + (browser == null ? "none" : browser.getData()));
  }

  /** The activity builds its views in code, so its one WebView is found by walking them. */
  static WebView web(Activity activity) {
    return find(activity.getWindow().getDecorView(), WebView.class);
  }

  /** The first view of the given type, depth first, or null. */
  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
