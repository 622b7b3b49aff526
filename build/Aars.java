// Build step, run by Maven (exec-maven-plugin) before compiling: Maven cannot unpack an AAR.
// Puts each AAR's classes (classes.jar, libs/*.jar) into target/classes and its res/ into a folder
// of its own, links the app's and every library's resources with aapt into target/resources.ap_
// and R, and tells Robolectric where that apk is (test_config.properties).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Packages that aapt also writes an R class for, with the same ids, so library code that refers to
 * its own package's R finds the linked resources. Entries are separated by colons.
 */
public class Aars {
    static final String EXTRA_PACKAGES = "android.support.compat:android.support.coordinatorlayout:"
            + "android.support.design:android.support.transition:android.support.v7.appcompat:"
            + "android.support.v7.cardview:android.support.v7.recyclerview";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path classes = target.resolve("classes");
        // -m puts R under its package folders beneath -J and -f overwrites earlier output. The
        // first -S listed wins a clash, so the app's own res/ overrides same-named library
        // resources, and --auto-add-overlay lets the later library folders add resources the app
        // lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-S", "src/main/res", "--extra-packages", EXTRA_PACKAGES));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // aars.txt is one classpath-style line: the line end is trimmed, the rest is split on the
        // platform separator, and plain jars are skipped.
        for (String aar : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) continue;
            // Each AAR gets a folder named after its file, so resources of different AARs do not
            // mix.
            Path res = target.resolve("aar-res").resolve(Paths.get(aar).getFileName().toString());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Only classes.jar and jars lying directly in libs/ are unpacked; the pattern
                    // excludes deeper folders.
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unzip(new ZipInputStream(zip.getInputStream(entry)), classes);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        // Entries keep their res/ prefix, which is why the check below looks for
                        // aar-res/<name>/res.
                        copy(zip.getInputStream(entry), res.resolve(name));
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.add("-S");
                aapt.add(res.resolve("res").toString());
            }
        }
        // aapt's output goes to the build log, and a non-zero exit stops the build.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // Robolectric reads this file from com/android/tools on the test classpath to find the
        // resource apk and the manifest.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n");
    }

    static void unzip(ZipInputStream jar, Path dir) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                // Reading from jar stops at the end of the current entry, and Files.copy leaves
                // the stream open, so the loop goes on with the next entry. A class with the same
                // name as one copied earlier overwrites it.
                copy(jar, dir.resolve(entry.getName()));
            }
        }
    }

    static void copy(InputStream in, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
