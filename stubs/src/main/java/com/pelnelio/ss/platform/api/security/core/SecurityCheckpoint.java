// Stand-in for the host platform: the security checkpoint.
package com.pelnelio.ss.platform.api.security.core;

import com.google.common.collect.ImmutableList;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.api.security.core.RichText.Style;
import com.pelnelio.ss.platform.api.security.core.trust.ISignable;
import com.pelnelio.ss.platform.api.security.core.trust.ITrustedDescriptorStorage;
import com.pelnelio.ss.platform.api.security.core.trust.TrustedStorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Signing writes three files into {@code .signature/} of the install folder: {@value #DIGESTS} (one line
 * {@code <sha-256 hex>  <path relative to the install folder, with '/'>} per file, sorted by path, covering every
 * file but those in {@code .signature/}), {@value #SIGNATURE} (Base64 of the signature of the digests file's bytes,
 * SHA256withECDSA for an EC key, SHA256withRSA for an RSA key) and {@value #CERTIFICATE} (the X.509 certificate, PEM).
 * Checking recomputes the digests and checks the signature with the certificate's public key.
 */
final class SecurityCheckpoint implements ISecurityCheckpoint {

    static final String SIGNATURE_FOLDER = ".signature";
    static final String DIGESTS = "files.sha256";
    static final String SIGNATURE = "files.sig";
    static final String CERTIFICATE = "certificate.pem";

    static final SecurityCheckpoint INSTANCE = new SecurityCheckpoint();

    private SecurityCheckpoint() {
    }

    @Override
    public ITrustedDescriptorStorage trustedStorage() {
        return TrustedStorageManager.instance();
    }

    /** A missing or unreadable key or certificate is an IllegalArgumentException; a key not of the certificate is not signed. */
    @Override
    public ISigningResult sign(ISDKDescriptor descriptor, Path privateKey, Path certificate, IProgressMonitor monitor) throws IOException {
        Path root = descriptor.getInstallationPath().toFile().toPath().toAbsolutePath().normalize();
        X509Certificate cert = readCertificate(certificate);
        PrivateKey key = readPrivateKey(privateKey, cert.getPublicKey().getAlgorithm());
        SortedMap<String, Path> files = files(root);
        byte[] digests = digests(files, monitor, "Signing " + root);
        byte[] signature;
        try {
            Signature signer = Signature.getInstance(algorithm(key.getAlgorithm()));
            signer.initSign(key);
            signer.update(digests);
            signature = signer.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot sign with the private key " + privateKey + ": " + e.getMessage(), e);
        }
        SortedSet<Path> summary = new TreeSet<>(files.values());
        if (!verifies(cert.getPublicKey(), digests, signature)) {
            return new SigningResult("Not signed: the private key " + privateKey + " does not belong to the certificate of "
                    + cert.getSubjectX500Principal().getName() + ".", summary, false);
        }
        Path folder = Files.createDirectories(root.resolve(SIGNATURE_FOLDER));
        Files.write(folder.resolve(DIGESTS), digests);
        Files.writeString(folder.resolve(SIGNATURE), Base64.getEncoder().encodeToString(signature) + "\n");
        Files.writeString(folder.resolve(CERTIFICATE), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(encoded(cert)) + "\n-----END CERTIFICATE-----\n");
        return new SigningResult("Signed " + files.size() + " files of " + root + " with the certificate of "
                + cert.getSubjectX500Principal().getName() + " into " + folder + ".", summary, true);
    }

    /** Trusted when the signature verifies with the certificate, no file changed, came or went, and the certificate is in date. */
    @Override
    public ISecuritySummary securityDetailsFor(ISignable descriptor, BooleanSupplier checkSignature, IProgressMonitor monitor) throws IOException {
        Path root = descriptor.getInstallationPath().toFile().toPath().toAbsolutePath().normalize();
        SortedMap<String, Path> files = files(root);
        SortedSet<Path> summary = new TreeSet<>(files.values());
        Path folder = root.resolve(SIGNATURE_FOLDER);
        if (!checkSignature.getAsBoolean()) {
            return new CheckedSecurity(ImmutableList.of(new RichText("The signature was not checked.\n", Style.NORMAL)), ImmutableList.of(), false, summary);
        }
        if (Stream.of(DIGESTS, SIGNATURE, CERTIFICATE).anyMatch(f -> !Files.isRegularFile(folder.resolve(f)))) {
            return new CheckedSecurity(ImmutableList.of(new RichText("Not signed: " + root + " has no signature (" + folder.resolve(DIGESTS)
                    + ", " + SIGNATURE + ", " + CERTIFICATE + ").\n", Style.WARNING)), ImmutableList.of(), false, summary);
        }
        X509Certificate cert;
        try {
            cert = readCertificate(folder.resolve(CERTIFICATE));
        } catch (IllegalArgumentException e) {
            return new CheckedSecurity(ImmutableList.of(new RichText("Broken signature: " + e.getMessage() + "\n", Style.ERROR)), ImmutableList.of(), false, summary);
        }
        byte[] signed = Files.readAllBytes(folder.resolve(DIGESTS));
        byte[] signature;
        try {
            signature = Base64.getMimeDecoder().decode(Files.readString(folder.resolve(SIGNATURE)).trim());
        } catch (IllegalArgumentException e) {
            signature = new byte[0];
        }
        boolean valid = verifies(cert.getPublicKey(), signed, signature);
        List<RichText> description = new ArrayList<>();
        description.add(valid ? new RichText("The signature is valid: " + DIGESTS + " was signed with the key of the certificate below.\n", Style.SUCCESS)
                : new RichText("Broken signature: " + folder.resolve(SIGNATURE) + " was not made of " + DIGESTS + " with the key of the certificate below.\n", Style.ERROR));
        Map<String, String> before = parseDigests(signed);
        Map<String, String> now = parseDigests(digests(files, monitor, "Verifying " + root));
        List<String> differences = new ArrayList<>();
        before.forEach((file, digest) -> {
            if (!now.containsKey(file)) {
                differences.add("Removed since signing: " + file + "\n");
            } else if (!now.get(file).equals(digest)) {
                differences.add("Changed since signing: " + file + "\n");
            }
        });
        now.keySet().stream().filter(file -> !before.containsKey(file)).forEach(file -> differences.add("Added since signing: " + file + "\n"));
        if (differences.isEmpty()) {
            description.add(new RichText("All " + before.size() + " signed files are unchanged.\n", Style.SUCCESS));
        }
        differences.forEach(d -> description.add(new RichText(d, Style.ERROR)));
        List<RichText> certificate = new ArrayList<>();
        certificate.add(new RichText("Certificate:\n", Style.HIGHLIGHT));
        certificate.add(new RichText("  Subject: " + cert.getSubjectX500Principal().getName() + "\n  Issuer: " + cert.getIssuerX500Principal().getName()
                + "\n  Valid from " + cert.getNotBefore().toInstant() + " to " + cert.getNotAfter().toInstant()
                + "\n  SHA-256 fingerprint: " + HexFormat.of().formatHex(sha256().digest(encoded(cert))) + "\n", Style.NORMAL));
        boolean inDate = false;
        try {
            cert.checkValidity();
            inDate = true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            certificate.add(new RichText("  The certificate is not valid now: " + e.getMessage() + "\n", Style.WARNING));
        }
        return new CheckedSecurity(ImmutableList.copyOf(description), ImmutableList.copyOf(certificate), valid && differences.isEmpty() && inDate, summary);
    }

    /** Every regular file below the root but those in the signature folder, by its path relative to the root with '/'. */
    private static SortedMap<String, Path> files(Path root) throws IOException {
        SortedMap<String, Path> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).filter(p -> !root.relativize(p).startsWith(SIGNATURE_FOLDER))
                    .forEach(p -> files.put(root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/"), p));
        }
        return files;
    }

    /** The digests file: one {@code <sha-256 hex>  <relative path>} line per file; read in chunks of the partition size when set. */
    private static byte[] digests(SortedMap<String, Path> files, IProgressMonitor monitor, String task) throws IOException {
        IProgressMonitor progress = monitor != null ? monitor : new NullProgressMonitor();
        progress.beginTask(task, files.size());
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[OptimisationSettings.partitionSize() > 0 ? OptimisationSettings.partitionSize() : 8192];
        for (Map.Entry<String, Path> file : files.entrySet()) {
            MessageDigest digest = sha256();
            try (InputStream in = Files.newInputStream(file.getValue())) {
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    digest.update(buffer, 0, read);
                }
            }
            text.append(HexFormat.of().formatHex(digest.digest())).append("  ").append(file.getKey()).append('\n');
            progress.worked(1);
        }
        progress.done();
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseDigests(byte[] digests) {
        Map<String, String> parsed = new TreeMap<>();
        for (String line : new String(digests, StandardCharsets.UTF_8).split("\n")) {
            int split = line.indexOf("  ");
            if (split > 0) {
                parsed.put(line.substring(split + 2), line.substring(0, split));
            }
        }
        return parsed;
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance(algorithm(key.getAlgorithm()));
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static String algorithm(String keyAlgorithm) {
        return switch (keyAlgorithm) {
            case "EC" -> "SHA256withECDSA";
            case "RSA" -> "SHA256withRSA";
            case "DSA" -> "SHA256withDSA";
            default -> keyAlgorithm;
        };
    }

    /** An X.509 certificate, PEM or DER. */
    private static X509Certificate readCertificate(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("No certificate file at " + file);
        }
        try (InputStream in = Files.newInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(file + " is not an X.509 certificate: " + e.getMessage(), e);
        }
    }

    /** A PKCS#8 private key of the algorithm, PEM ({@code -----BEGIN PRIVATE KEY-----}) or DER. */
    private static PrivateKey readPrivateKey(Path file, String algorithm) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("No private key file at " + file);
        }
        byte[] bytes = Files.readAllBytes(file);
        String text = new String(bytes, StandardCharsets.US_ASCII);
        try {
            if (text.startsWith("-----BEGIN")) {
                bytes = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
            }
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(bytes));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException(file + " is not a PKCS#8 " + algorithm + " private key: " + e.getMessage(), e);
        }
    }

    private static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private record SigningResult(String message, SortedSet<Path> summary, boolean wasSigned) implements ISigningResult {
    }

    private record CheckedSecurity(ImmutableList<RichText> description, ImmutableList<RichText> getCertificateDescription, boolean isTrusted,
            SortedSet<Path> files) implements ISignatureCheckedSecurity {

        @Override
        public ITrustedDescriptorStorage trustStorage() {
            return TrustedStorageManager.instance();
        }

        @Override
        public SignatureState state() {
            return () -> files;
        }
    }
}
