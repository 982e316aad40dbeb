package com.talsabex.domikids.guardian;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GuardianPolicyTest {
  private static final String SITE = "https://app-host.example";
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
  private static final byte[] WEBM = {0x1a, 0x45, (byte) 0xdf, (byte) 0xa3};
  private static final String PROFILE = "domi-kids-private-profile-0123abcd.json";

  private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

  @Test public void trustedUrlNeedsHttpsOnTheHostWithACleanPath() {
    assertTrue(GuardianExportPolicy.trustedUrl(SITE + "/app/?q=1"));
    assertTrue(GuardianExportPolicy.trustedUrl("HTTPS://app-host.example:443/owner/"));
    for (String refused : new String[] {null, "http://app-host.example/app/", "https://app-host.example.evil.test/app/",
        "https://user@app-host.example/app/", "https://app-host.example:8443/app/", "https://app-host.example",
        SITE + "/a%2Fb", SITE + "/a%5cb", SITE + "/%2E%2E/", "not a url"})
      assertFalse(refused, GuardianExportPolicy.trustedUrl(refused));
  }

  @Test public void mediaOriginIsTheBareOriginOnly() {
    assertTrue(GuardianExportPolicy.trustedMediaOrigin(SITE));
    assertTrue(GuardianExportPolicy.trustedMediaOrigin(SITE + "/"));
    for (String refused : new String[] {null, SITE + "/teens.html", SITE + "/?x", SITE + "/#x", "http://app-host.example", SITE + ":444"})
      assertFalse(refused, GuardianExportPolicy.trustedMediaOrigin(refused));
  }

  @Test public void pagesAreTheCreatorAndGuardianPaths() {
    for (String page : new String[] {"/teens.html", "/world.html", "/owner/"}) assertTrue(GuardianExportPolicy.trustedPrivateCreatorPage(SITE + page));
    assertFalse(GuardianExportPolicy.trustedPrivateCreatorPage(SITE + "/guardian/"));
    assertFalse(GuardianExportPolicy.trustedPrivateCreatorPage("http://app-host.example/teens.html"));
    assertTrue(GuardianExportPolicy.trustedGuardianPrivacyPage(SITE + "/guardian/?tab=1"));
    assertFalse(GuardianExportPolicy.trustedGuardianPrivacyPage(SITE + "/guardian"));
    for (String page : new String[] {"/guardian/", "/index.html", "/owner/"}) assertTrue(GuardianMarketPolicy.trustedMarketPage(SITE + page));
    assertFalse(GuardianMarketPolicy.trustedMarketPage(SITE + "/app/"));
    assertFalse(GuardianMarketPolicy.trustedMarketPage("https://other.example/guardian/"));
  }

  @Test public void mediaExportsMatchNameTypeAndLeadingBytes() {
    assertTrue(GuardianExportPolicy.valid("take_1.webm", "video/webm", WEBM));
    assertTrue(GuardianExportPolicy.valid("frame.png", "IMAGE/PNG; x=1", PNG));
    assertTrue(GuardianExportPolicy.valid("subs.vtt", "text/plain", bytes("WEBVTT\n")));
    assertFalse(GuardianExportPolicy.valid("subs.vtt", "text/vtt", bytes("\uFEFFWEBVTT")));
    assertFalse(GuardianExportPolicy.valid("subs.vtt", "text/html", bytes("WEBVTT")));
    assertFalse(GuardianExportPolicy.valid("frame.png", "video/webm", PNG));
    assertFalse(GuardianExportPolicy.valid("frame.png", "image/png", new byte[] {(byte) 0x89, 'P'}));
    assertFalse(GuardianExportPolicy.valid("take.webm", "video/webm", PNG));
    assertFalse(GuardianExportPolicy.valid("ab.png", "image/png", PNG));
    assertFalse(GuardianExportPolicy.valid("a..b.png", "image/png", PNG));
    assertFalse(GuardianExportPolicy.valid("a b c.png", "image/png", PNG));
    assertFalse(GuardianExportPolicy.valid("frame.gif", "image/gif", PNG));
    assertFalse(GuardianExportPolicy.valid("frame.png", "image/png", new byte[0]));
    assertFalse(GuardianExportPolicy.valid("frame.png", "image/png", new byte[GuardianExportPolicy.MAX_EXPORT_BYTES + 1]));
  }

  @Test public void guardianProfileIsStrictJsonTextWithTheMarkers() {
    String guardian = SITE + "/guardian/";
    String profile = "{\"scope\":\"ONE_GUARDIAN_OWNED_SYNTHETIC_PROFILE\",\"guardianOnly\":true}";
    assertTrue(GuardianExportPolicy.validForPage(guardian, PROFILE, "application/json; charset=utf-8", bytes(profile)));
    assertFalse(GuardianExportPolicy.validForPage(guardian, "frame.png", "image/png", PNG));
    assertFalse(GuardianExportPolicy.validForPage(SITE + "/teens.html", PROFILE, "application/json", bytes(profile)));
    assertFalse(GuardianExportPolicy.validForPage(SITE + "/app/", "frame.png", "image/png", PNG));
    assertFalse(GuardianExportPolicy.validForPage(guardian, "domi-kids-private-profile-0123ABCD.json", "application/json", bytes(profile)));
    assertFalse(GuardianExportPolicy.validForPage(guardian, PROFILE, "text/plain", bytes(profile)));
    assertFalse(GuardianExportPolicy.validForPage(guardian, PROFILE, "application/json", bytes("{\"scope\":1}")));
    assertFalse(GuardianExportPolicy.validForPage(guardian, PROFILE, "application/json", bytes(profile.replace("guardianOnly", "other"))));
    assertFalse(GuardianExportPolicy.validForPage(guardian, PROFILE, "application/json", bytes(profile.replace("}", "\u0000}"))));
    byte[] malformed = bytes(profile); malformed[3] = (byte) 0xff;
    assertFalse(GuardianExportPolicy.validForPage(guardian, PROFILE, "application/json", malformed));
  }

  @Test public void marketDestinationsArePublicHttpsHosts() {
    assertTrue(GuardianMarketPolicy.validDestination("https://apps.vendor.com/item?id=1"));
    assertTrue(GuardianMarketPolicy.validDestination("HTTPS://Store.Vendor.co:443/x"));
    for (String refused : new String[] {null, "http://apps.vendor.com/", " https://apps.vendor.com/", "https://apps.vendor.com/a\\b",
        "https://apps.vendor.com/a b", "https://apps.vendor.com/\u007f", "https://user@apps.vendor.com/", "https://apps.vendor.com:8443/",
        "https://192.168.0.1/", "https://vendor/", "https://shop.localhost/", "https://portal.internal/", "https://a.example/",
        "https://apps.vendor.com/" + "a".repeat(300)})
      assertFalse(String.valueOf(refused), GuardianMarketPolicy.validDestination(refused));
  }
}
