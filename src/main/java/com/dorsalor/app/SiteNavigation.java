/*
 * Classifies URIs against one site and turns inbound links into whitelisted start pages or browser
 * checkout links. parse is the shared gate: https, a host, and no user info. site adds the host
 * and default port, and request adds the exact "/request" path. browserCheckout and launch never
 * forward the input URI; they rebuild fresh URIs from HOME, copying only query values that pass
 * their checks.
 */
package com.dorsalor.app;

import android.net.Uri;

import java.net.URI;
import java.util.List;
import java.util.Locale;

final class SiteNavigation {
  static final String HOME = "https://kitehaven.example/request";

  private static URI parse(Uri uri) {
    if (uri == null) {
      return null;
    }
    try {
      // Round-tripping through java.net.URI makes malformed strings fail parsing, which is caught
      // and mapped to null rather than thrown.
      URI parsed = new URI(uri.toString());
      if ("https".equalsIgnoreCase(parsed.getScheme())
          && parsed.getHost() != null
          && parsed.getRawUserInfo() == null) {
        return parsed;
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  static boolean site(Uri uri) {
    URI parsed = parse(uri);
    // Port -1 means none was given, so ":443" passes and ":8443" fails.
    return parsed != null
        && "kitehaven.example".equalsIgnoreCase(parsed.getHost())
        && (parsed.getPort() == -1 || parsed.getPort() == 443);
  }

  static boolean https(Uri uri) {
    return parse(uri) != null;
  }

  static boolean request(Uri uri) {
    return site(uri) && "/request".equals(uri.getEncodedPath());
  }

  /**
   * The origin must be scheme and host only, optionally with a trailing "/"; any other path, a
   * query or a fragment fails.
   */
  static boolean locationOrigin(String origin) {
    if (origin == null) {
      return false;
    }
    Uri uri = Uri.parse(origin);
    return site(uri)
        && (uri.getEncodedPath() == null
            || uri.getEncodedPath().isEmpty()
            || "/".equals(uri.getEncodedPath()))
        && uri.getQuery() == null
        && uri.getFragment() == null;
  }

  /**
   * Absent or repeated parameters both give null, so "?section=a&section=b" counts as missing.
   */
  private static String single(Uri uri, String name) {
    List<String> values = uri.getQueryParameters(name);
    return values.size() == 1 ? values.get(0) : null;
  }

  static Uri browserCheckout(Uri uri) {
    if (!request(uri) || !"1".equals(single(uri, "androidCheckout"))) {
      return null;
    }
    Uri.Builder destination = Uri.parse(HOME).buildUpon();
    String section = single(uri, "section");
    // receipts or passes win over packages: "?androidCheckout=1&section=passes&packages=1" yields
    // HOME plus only section=passes. A package value failing the pattern is dropped, not rejected.
    if ("receipts".equals(section) || "passes".equals(section)) {
      return destination.appendQueryParameter("section", section).build();
    }
    if (!"1".equals(single(uri, "packages"))) {
      return null;
    }
    destination.appendQueryParameter("packages", "1");
    String selection = single(uri, "package");
    if (selection != null && selection.matches("[a-zA-Z0-9_-]{1,80}")) {
      destination.appendQueryParameter("package", selection);
    }
    return destination.build();
  }

  static String launch(Uri uri) {
    if (!request(uri)) {
      return HOME;
    }
    Uri.Builder destination = Uri.parse(HOME).buildUpon();
    // Once paymentReturn is present, any invalid id or result returns plain HOME rather than
    // falling through to section handling. The id must be a version-4 UUID and is lowercased
    // before use.
    if (uri.getQueryParameterNames().contains("paymentReturn")) {
      String id = single(uri, "paymentReturn");
      String result = single(uri, "paymentResult");
      if (id == null
          || !id.matches(
              "(?i)[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
          || (!"approved".equals(result) && !"cancelled".equals(result))) {
        return HOME;
      }
      return destination
          .appendQueryParameter("paymentReturn", id.toLowerCase(Locale.ROOT))
          .appendQueryParameter("paymentResult", result)
          .build()
          .toString();
    }
    String section = single(uri, "section");
    if (section != null
        && section.matches("passes|receipts|profile|shop|help|feedback")) {
      return destination.appendQueryParameter("section", section).build().toString();
    }
    // Checked in this order, and only the first flag equal to "1" is carried over.
    for (String name : new String[] {"packages", "requests", "account"}) {
      if ("1".equals(single(uri, name))) {
        return destination.appendQueryParameter(name, "1").build().toString();
      }
    }
    return HOME;
  }
}
