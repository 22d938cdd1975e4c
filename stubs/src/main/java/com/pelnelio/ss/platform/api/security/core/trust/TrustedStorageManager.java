// Stand-in for the host platform: the trust store, a properties file of trusted install paths.
package com.pelnelio.ss.platform.api.security.core.trust;

import com.pelnelio.ss.platform.api.rcp.core.CommonSplitters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Each key is an absolute install path; its value lists, comma-separated, the trusted
 * {@code id:version} entries at that path, and {@code *} when anything there is trusted.
 */
public final class TrustedStorageManager implements ITrustedDescriptorStorage {

    private static final String ANYTHING = "*";
    private static final TrustedStorageManager INSTANCE = new TrustedStorageManager();
    private static volatile boolean cliLocation;

    private TrustedStorageManager() {
    }

    public static TrustedStorageManager instance() {
        return INSTANCE;
    }

    /** True: the headless CLI's store {@code ~/.uc/cli/trust.properties}; false: {@code ~/.uc/trust.properties}. */
    public static void overrideDefaultTrustLocation(boolean override) {
        cliLocation = override;
    }

    public static Path location() {
        Path uc = Paths.get(System.getProperty("user.home"), ".uc");
        return (cliLocation ? uc.resolve("cli") : uc).resolve("trust.properties");
    }

    @Override
    public boolean trust(ISignable signable) {
        return change(signable, entry(signable), true);
    }

    @Override
    public boolean disavow(ISignable signable) {
        return change(signable, entry(signable), false);
    }

    @Override
    public boolean trustExtended(ISignable signable) {
        return change(signable, ANYTHING, true);
    }

    @Override
    public boolean disavowExtended(ISignable signable) {
        return change(signable, ANYTHING, false);
    }

    @Override
    public synchronized boolean isTrusted(ISignable signable) {
        Set<String> entries = entries(load(), key(signable));
        return entries.contains(ANYTHING) || entries.contains(entry(signable));
    }

    private synchronized boolean change(ISignable signable, String entry, boolean add) {
        Properties store = load();
        String key = key(signable);
        Set<String> entries = entries(store, key);
        boolean changed = add ? entries.add(entry) : entries.remove(entry);
        if (changed) {
            if (entries.isEmpty()) {
                store.remove(key);
            } else {
                store.setProperty(key, String.join(",", entries));
            }
            save(store);
        }
        return changed;
    }

    private static Set<String> entries(Properties store, String key) {
        return new LinkedHashSet<>(CommonSplitters.CSV.splitToList(store.getProperty(key, "")));
    }

    private static String entry(ISignable signable) {
        return signable.getId() + ":" + signable.getVersionLabel();
    }

    private static String key(ISignable signable) {
        try {
            return signable.getInstallationPath().toFile().toPath().toAbsolutePath().normalize().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Properties load() {
        Properties store = new Properties();
        Path file = location();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return store;
    }

    private static void save(Properties store) {
        Path file = location();
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, "Trusted SDK and extension install paths");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
