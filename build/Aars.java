import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step: unpacks the AARs that maven-dependency-plugin copied (classes into target/classes,
 * test-only ones into target/test-aar-classes), links the app's and the libraries' resources
 * with Debian's aapt into target/resources.ap_, generates the libraries' R classes and writes the
 * test_config.properties that tells Robolectric where the resources are.
 * Arguments: project directory, build directory.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Set<String> main = new HashSet<>();
        File[] mainAars = target.resolve("aars/main").toFile().listFiles();
        if (mainAars != null) for (File f : mainAars) main.add(f.getName());
        File[] all = target.resolve("aars/all").toFile().listFiles();
        Arrays.sort(all);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (File aar : all) {
            boolean isMain = main.contains(aar.getName());
            Path classes = target.resolve(isMain ? "classes" : "test-aar-classes");
            String name = aar.getName().replaceAll("\\.aar$", "");
            Path res = target.resolve("aar-res").resolve(name);
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && isMain) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) {
                            // aapt rejects <id name=…/>; the same id as an item links.
                            data = new String(data, StandardCharsets.UTF_8)
                                .replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                                .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                        hasRes = true;
                    } else if (n.equals("AndroidManifest.xml")) {
                        String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (hasRes && pkg != null) {
                resDirs.add(res.resolve("res").toString());
                packages.add(pkg);
            }
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
            "--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // The app keeps its own R.java with its pinned ids.
        Files.deleteIfExists(gen.resolve("app/lordalix/R.java"));
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
            + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
            + "android_custom_package=app.lordalix\n");
    }

    private static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
