package com.pelnelio.java.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

public final class FileUtils {

    private FileUtils() {
    }

    public static Properties readProperties(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.load(in);
        }
        return props;
    }

    public static void writeProperties(Properties props, File file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            props.store(out, null);
        }
    }

    public static String readFileContents(Path file, Charset charset) throws IOException {
        return Files.readString(file, charset);
    }

    public static void writeFileContents(File file, String contents) throws IOException {
        Files.writeString(file.toPath(), contents, StandardCharsets.UTF_8);
    }

    /** @return the text after the last '.' of the file name, null when there is none */
    public static String getExtension(String fileName) {
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        return dot > slash ? fileName.substring(dot + 1) : null;
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /** @return the path itself when absolute, else the path under base; base when there is no path */
    public static Path resolve(Path base, String path) {
        if (path == null) {
            return base;
        }
        Path p = Path.of(path);
        return p.isAbsolute() ? p : base.resolve(p);
    }

    /** @return true when both paths exist and are the same file; false otherwise */
    public static boolean isSameFile(Path a, Path b) {
        try {
            return Files.exists(a) && Files.exists(b) && Files.isSameFile(a, b);
        } catch (IOException e) {
            return false;
        }
    }

    /** @return the path relative to base, when it can be made relative */
    public static Optional<Path> tryRelativise(Path base, Path path) {
        try {
            return Optional.of(base.toAbsolutePath().normalize().relativize(path.toAbsolutePath().normalize()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /** Deletes what the folder holds, keeping the folder. */
    public static void deleteDirectoryContents(File folder) throws IOException {
        if (!folder.isDirectory()) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            for (Path p : StreamUtils.iterableOf(walk.sorted(Comparator.reverseOrder()))) {
                if (!p.equals(folder.toPath())) {
                    Files.delete(p);
                }
            }
        }
    }

    /** Copies the files of a folder tree that pass the filter (all when it is null) into the destination. */
    public static void copyTree(File source, File destination, FileFilter filter) throws IOException {
        Path from = source.toPath();
        Path to = destination.toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : StreamUtils.iterableOf(walk)) {
                if (filter != null && !filter.accept(p.toFile())) {
                    continue;
                }
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
