/*
 * Gates outbound market links. trustedMarketPage limits the source to three paths on a trusted
 * page, and validDestination screens the target URL.
 */
package com.talsabex.domikids.guardian;

import java.net.URI;
import java.util.Locale;

/** Checks which pages may open market links and which outbound destinations are allowed. */
public final class GuardianMarketPolicy {
  private GuardianMarketPolicy() {}

  public static boolean trustedMarketPage(String value) {
    if (!GuardianExportPolicy.trustedUrl(value)) return false;
    try { String path = new URI(value).getRawPath();
      return "/guardian/".equals(path) || "/index.html".equals(path) || "/owner/".equals(path);
    } catch (Exception ignored) { return false; }
  }

  public static boolean validDestination(String value) {
    if (value == null || value.length() > 300 || !value.equals(value.trim()) || value.indexOf('\\') >= 0) return false;
    // Rejects any space, control character or DEL anywhere in the string.
    for (int index = 0; index < value.length(); index++) if (value.charAt(index) <= 32 || value.charAt(index) == 127) return false;
    try {
      URI uri = new URI(value); String host = uri.getHost(); if (host == null) return false; host = host.toLowerCase(Locale.ROOT);
      return "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && host.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{1,62}")
          && !host.matches(".*(?:^|\\.)(?:localhost|local|localdomain|internal|test|example|invalid|onion|lan|home)$");
    } catch (Exception ignored) { return false; }
  }
}
