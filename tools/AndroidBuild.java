// The Android part of the Maven build, run by exec-maven-plugin in generate-sources:
// unpacks the AARs that the dependency plugin listed, puts their classes into target/classes,
// links src/main/res with theirs through Debian's aapt, writes the R classes of the app and of each
// library, BuildConfig, and the test config through which Robolectric finds the linked resources.
// Usage: java tools/AndroidBuild.java <project dir> <target dir> <package>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The class does everything in one pass through main and keeps work on disk so that repeat builds
 * can skip it. Each AAR is unzipped under target/aar only when its .done marker is missing or
 * older than the archive. Jar classes are copied into classes only when the AAR list differs from
 * the one saved in classes/.aars. The res folders, in POM order, feed one aapt call, and the R.txt
 * that call writes then drives writeR for each library package. The generated-sources folder is
 * rebuilt on every run, while classes is only added to.
 */
public class AndroidBuild {
    /**
     * Given to aapt with -I so that android: resources and attributes resolve; the build needs
     * this file installed.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String pkg = args[2];
        Path aarDir = target.resolve("aar"), classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/android"), linked = target.resolve("android");
        Files.createDirectories(classes);
        Files.createDirectories(linked);

        // AARs in the order the POM declares them (dependents first), Robolectric's own at the end.
        String pom = Files.readString(project.resolve("pom.xml"));
        List<Path> aars = new ArrayList<>();
        // aars.txt holds paths joined by the platform path separator; trim drops the trailing
        // newline, and empty parts are skipped, so an empty file gives no AARs.
        for (String p : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator))
            if (!p.isEmpty()) aars.add(Paths.get(p));
        // The sort key is where "<artifactId>A</artifactId><version>V</version>" first appears in
        // the POM text, so both tags must sit together with no whitespace between them. An AAR
        // that is not found sorts last, and because List.sort is stable such AARs keep their
        // aars.txt order. For example, an entry at character 50 sorts before one at character 100.
        aars.sort(Comparator.comparingInt(p -> {
            String v = p.getParent().getFileName().toString();
            int i = pom.indexOf("<artifactId>" + artifactId(p) + "</artifactId><version>" + v + "</version>");
            return i < 0 ? Integer.MAX_VALUE : i;
        }));

        String aarList = aars.toString();
        // The AAR list must match exactly, so any added, removed or reordered AAR copies all
        // classes again.
        boolean unpacked = Files.exists(classes.resolve(".aars")) && Files.readString(classes.resolve(".aars")).equals(aarList);
        List<String> resDirs = new ArrayList<>();
        Map<String, Path> libraries = new LinkedHashMap<>();
        // Shared by every jar in this run, so when a class name is duplicated the first jar in
        // sort order wins.
        Set<String> written = new HashSet<>();
        for (Path aar : aars) {
            Path dir = aarDir.resolve(aar.getFileName().toString().replace(".aar", ""));
            // A missing marker, or one older than the archive (for example after a new download),
            // means the folder is unpacked and patched again.
            if (!Files.exists(dir.resolve(".done")) || Files.getLastModifiedTime(dir.resolve(".done")).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                unzip(aar, dir);
                patchResources(dir.resolve("res"));
                Files.writeString(dir.resolve(".done"), aar.toString());
            }
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (var s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
            if (!unpacked) for (Path jar : jars) extractClasses(jar, classes, written);
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(dir.resolve("R.txt")) && Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                // putIfAbsent keeps the first AAR in sort order for each package. The app's own
                // package is left out because aapt writes its R through -J.
                if (m.find() && !m.group(1).equals(pkg)) libraries.putIfAbsent(m.group(1), dir.resolve("R.txt"));
            }
        }

        // This is saved only after every jar has been copied, so a run that fails partway leaves
        // the old list, and the next run copies the classes again.
        Files.writeString(classes.resolve(".aars"), aarList);

        // The compile classpath is the dependency jars followed by the classes folder.
        Files.writeString(target.resolve("compile-classpath.txt"),
                Files.readString(target.resolve("jars.txt")).trim() + File.pathSeparator + classes);

        // aapt: the app's res first, then the libraries'; the first -S wins.
        deleteTree(gen);
        // gen was deleted just above, so R and BuildConfig sources from libraries that were
        // dropped do not survive into the compile.
        Files.createDirectories(gen);
        // -f overwrites earlier output, -m makes package folders under the -J directory, and
        // --auto-add-overlay lets a later -S add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", project.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", linked.resolve("resources.ap_").toString(),
                "--output-text-symbols", linked.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // With inheritIO, aapt's messages appear in the build log, and a nonzero exit stops the
        // build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Each library reads its own R: its names, the linked ids.
        Map<String, String> values = new HashMap<>();
        // Lines have the form "type kind name value", such as "int id title 0x7f0a0001". The key
        // is "kind name", and the limit of 4 keeps an int[] value such as "{ 0x1, 0x2 }" in one
        // piece.
        for (String line : Files.readAllLines(linked.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            values.put(f[1] + " " + f[2], line);
        }
        // Each library's R.txt supplies only which names that library declares; the ids come from
        // the linked values.
        for (Map.Entry<String, Path> lib : libraries.entrySet()) writeR(lib.getKey(), lib.getValue(), values, gen);

        // No folder is created here; this relies on aapt -m having made the package folder for the
        // app's R.java.
        Path buildConfig = gen.resolve(pkg.replace('.', '/')).resolve("BuildConfig.java");
        Files.writeString(buildConfig, "package " + pkg + ";\n\npublic final class BuildConfig {\n"
                + "  public static final boolean DEBUG = false;\n"
                + "  public static final String APPLICATION_ID = \"" + pkg + "\";\n"
                + "  public static final String BUILD_TYPE = \"release\";\n"
                + "  public static final int VERSION_CODE = 1;\n"
                + "  public static final String VERSION_NAME = \"1.0\";\n}\n");

        // Robolectric reads com/android/tools/test_config.properties from the test classpath to
        // find the manifest, the linked resources and the assets.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Made empty because the config points Robolectric at it.
        Files.createDirectories(linked.resolve("assets"));
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + linked.resolve("resources.ap_")
                + "\nandroid_merged_assets=" + linked.resolve("assets")
                + "\nandroid_custom_package=" + pkg + "\n");
        // The app reads and writes data/data/<package>/ relative to its working directory, "/" on a device.
        Files.createDirectories(target.resolve("work/data/data/" + pkg));
    }

    /**
     * For example, ".../g/lib/v/lib-v.aar" gives "lib".
     */
    static String artifactId(Path aar) {
        // .../<groupPath>/<artifactId>/<version>/<artifactId>-<version>.aar
        return aar.getParent().getParent().getFileName().toString();
    }

    static void unzip(Path zip, Path dir) throws IOException {
        // The old folder is cleared first, so files dropped from a newer AAR do not survive.
        deleteTree(dir);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // After normalize, an entry whose name escapes dir through ".." fails startsWith
                // and is skipped. Directory entries are skipped too, since parent folders are
                // created as needed.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path jar, Path classes, Set<String> written) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // && binds tighter than ||, so directories and all of META-INF except services
                // (the ServiceLoader registrations) are skipped.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                // add returns false for a name already copied in this run, so later copies are
                // skipped.
                if (!written.add(n)) continue;
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Two shipped AARs don't link with Debian's aapt 10 as they are: constraintlayout redeclares the
    // format of android: attributes, materialdrawer refers to an id before declaring it.
    static void patchResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (var s = Files.walk(res)) {
            for (Path f : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                String t = Files.readString(f), u = t;
                // In values* folders, the format is removed from android: attrs, whichever order
                // the two attributes are in; for example, format="enum" name="android:orientation"
                // keeps only the name. In other folders, each "@id/ reference becomes "@+id/,
                // which declares the id if needed.
                if (f.getParent().getFileName().toString().startsWith("values"))
                    u = u.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                else
                    u = u.replace("\"@id/", "\"@+id/");
                // Files are written only when changed, so untouched files keep their modification
                // times.
                if (!u.equals(t)) Files.writeString(f, u);
            }
        }
    }

    static void writeR(String pkg, Path rTxt, Map<String, String> values, Path gen) throws IOException {
        // The TreeMap sorts the nested classes by name, so the output is the same from run to run.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            // Blank or short lines are skipped.
            if (f.length < 3) continue;
            String v = values.get(f[1] + " " + f[2]);
            // A name that is missing from the linked output gets no field.
            if (v == null) continue;
            String[] g = v.split(" ", 4);
            // For int[], the braces are stripped and added back, so "{ 0x1, 0x2 }" becomes "{0x1,
            // 0x2}"; other values are copied as they are.
            String value = g[0].equals("int[]") ? "{" + g[3].replaceAll("[{}]", "").trim() + "}" : g[3];
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static ").append(g[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        // Library packages have no folder yet, so one is created here.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.append("}\n"));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty by the
            // time it is deleted.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
