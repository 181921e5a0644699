/*
 * The rules that entry links and in-page navigation rest on, where a job's test does not already
 * take that path.
 */
package com.dorsalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks SiteNavigation's static rules. They cover which URIs count as the site over HTTPS, how a
 * launch link is cut down to one allowed query, what a browser checkout link turns into, and which
 * origin string may ask for location. The helpers put HOME and a fixed prefix in front of the
 * query, so each case spells out only the parameters it varies.
 */
@RunWith(RobolectricTestRunner.class)
public final class SiteNavigationTest {
  private static final String HOME = SiteNavigation.HOME;
  /**
   * A payment return with a lowercase UUID value, joined with different results and sections so
   * the launch order rules can be checked.
   */
  private static final String PAYMENT = "paymentReturn=0f8fad5b-d9cb-469f-a165-70867728950e";

  private static String launch(String query) {
    return SiteNavigation.launch(Uri.parse(HOME + "?" + query));
  }

  private static Uri checkout(String query) {
    // The androidCheckout=1 prefix is the one value that browserCheckout accepts, as the
    // androidCheckout=true case shows.
    return SiteNavigation.browserCheckout(Uri.parse(HOME + "?androidCheckout=1&" + query));
  }

  @Test
  public void gateTakesOnlyTheSiteOverHttps() {
    // The host matches without regard to case and the default port 443 passes, but another port,
    // user info or a longer host ending fails.
    assertTrue(SiteNavigation.site(Uri.parse("https://KITEHAVEN.example:443/help")));
    assertFalse(SiteNavigation.site(Uri.parse("https://kitehaven.example:8443/request")));
    assertFalse(SiteNavigation.site(Uri.parse("https://me@kitehaven.example/request")));
    assertFalse(SiteNavigation.site(Uri.parse("https://kitehaven.example.evil/request")));
    // https() is false both for a host that does not parse and for a URI with no authority at all.
    assertFalse(SiteNavigation.https(Uri.parse("https://bad host/")));
    assertFalse(SiteNavigation.https(Uri.parse("https:/no-host")));
    // The request path must match exactly and with the same case; a fragment is allowed, but a
    // trailing slash is not.
    assertTrue(SiteNavigation.request(Uri.parse(HOME + "#top")));
    assertFalse(SiteNavigation.request(Uri.parse(HOME + "/")));
    assertFalse(SiteNavigation.request(Uri.parse("https://kitehaven.example/Request")));
  }

  @Test
  public void launchTakesPaymentThenSectionThenOneFlag() {
    // A payment return together with a cancelled result wins over the section, which is dropped.
    assertEquals(HOME + "?" + PAYMENT + "&paymentResult=cancelled",
        launch("section=passes&" + PAYMENT + "&paymentResult=cancelled"));
    // A declined result is not kept, and the whole link falls back to HOME even though a valid
    // section is present.
    assertEquals(HOME, launch(PAYMENT + "&paymentResult=declined&section=passes"));
    assertEquals(HOME + "?section=help", launch("account=1&section=help"));
    // A repeated section is not taken; with account=1 and requests=1 both present, only requests=1
    // is kept.
    assertEquals(HOME + "?requests=1", launch("section=passes&section=shop&account=1&requests=1"));
    // packages=2 is not kept, which leaves account=1 as the one flag.
    assertEquals(HOME + "?account=1", launch("packages=2&account=1"));
  }

  @Test
  public void browserCheckoutPrefersSectionThenPackages() {
    // A section wins over packages when both are present.
    assertEquals(Uri.parse(HOME + "?section=passes"), checkout("packages=1&section=passes"));
    // packages=1 survives but package=a.b is dropped, while a value like kite_2 is kept in the
    // activity's test.
    assertEquals(Uri.parse(HOME + "?packages=1"), checkout("packages=1&package=a.b"));
    // A section outside the checkout ones gives null, as does any androidCheckout value other than
    // 1 or a path other than the request page.
    assertNull(checkout("section=shop"));
    assertNull(SiteNavigation.browserCheckout(Uri.parse(HOME + "?androidCheckout=true&packages=1")));
    assertNull(SiteNavigation.browserCheckout(
        Uri.parse("https://kitehaven.example/help?androidCheckout=1&packages=1")));
  }

  @Test
  public void locationOriginIsTheBareSite() {
    // Only the exact scheme and host string passes: any path, slash with a query or fragment, or
    // null is refused.
    assertTrue(SiteNavigation.locationOrigin("https://kitehaven.example"));
    assertFalse(SiteNavigation.locationOrigin("https://kitehaven.example/request"));
    assertFalse(SiteNavigation.locationOrigin("https://kitehaven.example/?a=1"));
    assertFalse(SiteNavigation.locationOrigin("https://kitehaven.example/#a"));
    assertFalse(SiteNavigation.locationOrigin(null));
  }
}
