/*
 * Runs the CLI's signature commands against a fresh copy of the test SDK and checks how signing
 * and trust decide whether examine can load it. One test signs the copy with an EC key and a
 * self-signed certificate made by keytool, verifies it, then changes a file and sees both
 * verification and loading fail. The other two tests trust and disavow the SDK path and its demo
 * extension and watch examine's exit code change. CliRun runs one command with dir as its working
 * folder, so relative names such as key.der resolve inside dir, as the missing-key message shows.
 */
package com.pelnelio.uc.cli.internal.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnelio.java.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UcCliSignatureTest {

  /**
   * A fresh folder per test method, so keys, summaries and the SDK copy never carry over between
   * tests.
   */
  @TempDir
  Path dir;

  /** A copy of the test SDK, which signing writes into. */
  private String sdk() throws IOException {
    // The SDK is copied because signing and trusting change it; each test calls this once and so
    // starts from an unsigned, untrusted copy.
    FileUtils.copyTree(new File("src/test/resources/sdk"), dir.resolve("sdk").toFile(), null);
    return dir.resolve("sdk").toString();
  }

  /** key.der (PKCS#8) and cert.der (its self-signed X.509 certificate), made with keytool. */
  private void keyAndCertificate() throws Exception {
    Path store = dir.resolve("keys.p12");
    // Uses the keytool of the running JDK rather than one on PATH; -dname and -storepass are given
    // so it asks nothing, and a non-zero exit fails the test before the store is read.
    assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
        "-alias", "k", "-dname", "CN=Test", "-storepass", "secret", "-keystore", store.toString()).start().waitFor());
    KeyStore keys = KeyStore.getInstance(store.toFile(), "secret".toCharArray());
    // A private key's encoded form is PKCS#8 DER and a certificate's is DER X.509, the two formats
    // the sign command is given.
    Files.write(dir.resolve("key.der"), keys.getKey("k", "secret".toCharArray()).getEncoded());
    Files.write(dir.resolve("cert.der"), keys.getCertificate("k").getEncoded());
  }

  @Test
  void signedSdkVerifiesAndLoadsUntilAFileChanges() throws Exception {
    String sdk = sdk();
    keyAndCertificate();
    // A missing key file is rejected with exit code 2, naming the absolute path it looked for.
    CliRun noKey = new CliRun(dir, "signature", "sign", "-s", sdk, "-pk", "nokey.der", "-cert", "cert.der");
    assertEquals(2, noKey.code);
    assertTrue(noKey.out().contains("Some supplied input data is incorrect: No private key file at " + dir.resolve("nokey.der")), noKey.out());

    CliRun sign = new CliRun(dir, "signature", "sign", "-s", sdk, "-pk", "key.der", "-cert", "cert.der");
    assertEquals(0, sign.code);
    // 13 files fill the 50-column bar.
    assertTrue(sign.out().contains("[" + "=".repeat(50) + "]"), sign.out());
    // The summary lists each signed file by absolute path, one per line, which the check on
    // files.txt relies on.
    CliRun verify = new CliRun(dir, "signature", "verify", "-s", sdk, "--summary-output", "files.txt");
    assertEquals(0, verify.code, verify.out());
    assertTrue(verify.out().contains("signed files are unchanged."), verify.out());
    assertTrue(Files.readString(dir.resolve("files.txt")).contains(dir.resolve("sdk/platform/gpio/src/gpio.c") + "\n"));
    // Loading the freshly signed SDK succeeds with exit code 0.
    assertEquals(0, new CliRun(dir, "examine", "gpio", "-q", "-s", sdk, "--reload-sdk").code);

    // Appending one line after signing is enough: verify then exits 1 and names the file relative
    // to the SDK root, and examine gets the same -11 as an SDK that was never trusted.
    Files.writeString(dir.resolve("sdk/platform/gpio/src/gpio.c"), "// changed\n", StandardOpenOption.APPEND);
    CliRun changed = new CliRun(dir, "signature", "verify", "-s", sdk);
    assertEquals(1, changed.code);
    assertTrue(changed.out().contains("Changed since signing: platform/gpio/src/gpio.c"), changed.out());
    assertEquals(-11, new CliRun(dir, "examine", "gpio", "-q", "-s", sdk, "--reload-sdk").code);
  }

  @Test
  void developmentTrustTrustsTheSdkPath() throws IOException {
    String sdk = sdk();
    assertEquals(-11, new CliRun(dir, "examine", "gpio", "-q", "-s", sdk, "--reload-sdk").code);

    // Development trust covers the SDK's path; the message names the path and the SDK id demo_sdk,
    // and the check keeps the message's own double space.
    CliRun trust = new CliRun(dir, "signature", "trust", "-s", sdk, "--development-trust");
    assertTrue(trust.out().contains("Any sdks at " + sdk + " ( demo_sdk )  are now trusted."), trust.out());
    assertEquals(0, new CliRun(dir, "examine", "gpio", "-q", "-s", sdk, "--reload-sdk").code);

    // Disavowing development trust takes the SDK back to the untrusted -11.
    assertEquals(0, new CliRun(dir, "signature", "disavow", "-s", sdk, "--development-trust").code);
    assertEquals(-11, new CliRun(dir, "examine", "gpio", "-q", "-s", sdk, "--reload-sdk").code);
  }

  @Test
  void packagePathTrustsTheExtensionWhichCanBeDisavowed() throws IOException {
    String sdk = sdk();
    // The extension's absolute path and id, with the two trailing spaces the trust messages put
    // before "is".
    String ext = dir.resolve("sdk/extension/demo_ext") + " ( uc.extension.demo_ext )  ";
    // Examining through --sdk-package-path trusts the SDK itself and, as the next trust call
    // shows, its demo extension too.
    CliRun examine = new CliRun(dir, "examine", "gpio", "-q", "--sdk-package-path", sdk, "--reload-sdk");
    assertEquals(0, examine.code, examine.err());
    assertTrue(examine.out().contains("The sdk demo_sdk has now been trusted."), examine.out());
    CliRun trusted = new CliRun(dir, "signature", "trust", "-s", sdk, "-extid", "demo_ext:1.0.0");
    assertTrue(trusted.out().contains("The extension " + ext + "is already trusted"), trusted.out());

    CliRun disavow = new CliRun(dir, "signature", "disavow", "-s", sdk, "-extpath", "extension/demo_ext");
    assertEquals(0, disavow.code);
    assertTrue(disavow.out().contains("Disavowed any knowledge that " + ext + "is trusted."), disavow.out());
    // The version 1.0 given here still finds the extension whose version is 1.0.0.
    assertTrue(new CliRun(dir, "signature", "trust", "-s", sdk, "-extid", "demo_ext:1.0").out().contains("The extension " + ext + "is now trusted."));

    CliRun unknown = new CliRun(dir, "signature", "trust", "-s", sdk, "-extid", "nope:1.0.0");
    assertEquals(1, unknown.code);
    assertTrue(unknown.out().contains("No extension of that id and version exists."), unknown.out());

    // With the extension trusted, examining led through it succeeds; after disavowing it by id,
    // the same call returns -8. The disavow's own exit code is not checked.
    assertEquals(0, new CliRun(dir, "examine", "led", "-q", "-extid", "demo_ext:1.0.0", "-s", sdk, "--reload-sdk").code);
    new CliRun(dir, "signature", "disavow", "-s", sdk, "-extid", "demo_ext:1.0.0");
    assertEquals(-8, new CliRun(dir, "examine", "led", "-q", "-extid", "demo_ext:1.0.0", "-s", sdk, "--reload-sdk").code);
  }
}
