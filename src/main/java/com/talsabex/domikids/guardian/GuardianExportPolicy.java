/*
 * Decides whether a file handed over by a web page may be exported, from the page URL and the
 * file's name, MIME type and bytes. trustedUrl is the base check that the page-specific checks
 * build on. validForPage uses media validation for creator pages and profile JSON validation for
 * the guardian privacy page, and rejects every other page. Malformed input returns false rather
 * than throwing.
 */
package com.talsabex.domikids.guardian;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class GuardianExportPolicy {
  public static final int MAX_EXPORT_BYTES = 16_000_000;
  private GuardianExportPolicy() {}

  public static boolean trustedUrl(String value) {
    if (value == null) return false;
    try {
      URI uri = new URI(value);
      // Host comparison is exact and case-sensitive, the port must be absent or 443, and any
      // userinfo such as user@ rejects the URL.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || !"app-host.example".equals(uri.getHost())
          || uri.getRawUserInfo() != null || !(uri.getPort() == -1 || uri.getPort() == 443)
          || uri.getRawPath() != null && uri.getRawPath().contains("\\")) return false;
      // Percent-encoded slash, backslash or dot in any case is refused, so "/a%2E%2E/x" fails; a
      // URL with no path fails because its raw path is empty.
      String path = uri.getRawPath(); return path != null && path.startsWith("/")
          && !path.toLowerCase(Locale.ROOT).matches(".*(%2f|%5c|%2e).*");
    } catch (Exception ignored) { return false; }
  }

  public static boolean trustedMediaOrigin(String value) {
    if (value == null) return false;
    try {
      URI uri = new URI(value);
      // Accepts only a bare origin: path empty or "/", with no query and no fragment.
      return "https".equalsIgnoreCase(uri.getScheme()) && "app-host.example".equals(uri.getHost())
          && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
          && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))
          && uri.getRawQuery() == null && uri.getRawFragment() == null;
    } catch (Exception ignored) { return false; }
  }

  public static boolean trustedPrivateCreatorPage(String value) {
    if (!trustedUrl(value)) return false;
    try {
      URI uri = new URI(value);
      String path = uri.getRawPath();
      return "/teens.html".equals(path) || "/world.html".equals(path) || "/owner/".equals(path);
    } catch (Exception ignored) { return false; }
  }

  public static boolean trustedGuardianPrivacyPage(String value) {
    if (!trustedUrl(value)) return false;
    try { return "/guardian/".equals(new URI(value).getRawPath()); }
    catch (Exception ignored) { return false; }
  }

  public static boolean validForPage(String page, String name, String type, byte[] bytes) {
    if (trustedPrivateCreatorPage(page)) return valid(name, type, bytes);
    if (trustedGuardianPrivacyPage(page)) return validGuardianJson(name, type, bytes);
    return false;
  }

  private static boolean validGuardianJson(String name, String type, byte[] bytes) {
    // Profile exports must be 20 to 2,000,000 bytes and named with exactly eight lowercase hex
    // digits. Only the MIME type before any ';' parameter counts.
    if (name == null || type == null || bytes == null || bytes.length < 20 || bytes.length > 2_000_000
        || !name.matches("domi-kids-private-profile-[0-9a-f]{8}\\.json")
        || !"application/json".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) return false;
    try {
      // The strict decoder throws on malformed UTF-8, so such bytes reach the catch and return
      // false.
      String text = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes)).toString().trim();
      // These are substring checks on the trimmed text, not a JSON parse; a NUL character anywhere
      // rejects it.
      return text.startsWith("{") && text.endsWith("}") && text.indexOf(0) < 0
          && text.contains("\"scope\"") && text.contains("ONE_GUARDIAN_OWNED_SYNTHETIC_PROFILE")
          && text.contains("\"guardianOnly\"");
    } catch (Exception ignored) { return false; }
  }

  public static boolean valid(String name, String type, byte[] bytes) {
    // The base name before .webm, .png or .vtt must be 3 to 90 letters, digits, dots, underscores
    // or hyphens.
    if (name == null || type == null || bytes == null || bytes.length == 0 || bytes.length > MAX_EXPORT_BYTES
        || name.contains("..") || !name.matches("[A-Za-z0-9._-]{3,90}\\.(webm|png|vtt)")) return false;
    // For "video/webm; codecs=vp9" this yields "video/webm".
    String mime = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    // Each media type must also begin with its fixed leading bytes, compared as unsigned values
    // via & 255.
    if (name.endsWith(".webm"))
      return "video/webm".equals(mime) && bytes.length >= 4 && (bytes[0] & 255) == 0x1a
          && (bytes[1] & 255) == 0x45 && (bytes[2] & 255) == 0xdf && (bytes[3] & 255) == 0xa3;
    if (name.endsWith(".png"))
      return "image/png".equals(mime) && bytes.length >= 8 && (bytes[0] & 255) == 0x89
          && (bytes[1] & 255) == 0x50 && (bytes[2] & 255) == 0x4e && (bytes[3] & 255) == 0x47
          && (bytes[4] & 255) == 0x0d && (bytes[5] & 255) == 0x0a && (bytes[6] & 255) == 0x1a
          && (bytes[7] & 255) == 0x0a;
    // Subtitle files accept text/vtt or text/plain and must start with WEBVTT within their first
    // six bytes.
    if (name.endsWith(".vtt") && ("text/vtt".equals(mime) || "text/plain".equals(mime)))
      return new String(bytes, 0, Math.min(bytes.length, 6), StandardCharsets.UTF_8).startsWith("WEBVTT");
    return false;
  }
}
