/*
 * Runs as one pass with the project base directory as its only argument, and wipes earlier output
 * first so each run starts clean. Each AAR in target/aar/test is opened once: its jars go straight
 * into the class output, its res tree is extracted, patched and compiled by aapt2 into a flat
 * archive, and its package is kept when it ships a non-empty R.txt. The app's own resources are
 * compiled last. A single aapt2 link then takes every archive and those packages and writes R
 * sources, which javac compiles.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
 * unpacks the AARs that maven-dependency-plugin copied to target/aar/main and target/aar/test,
 * puts their classes into target/classes or target/test-classes, links their resources and the
 * app's src/main/res with aapt2 against Debian's framework-res.apk into target/android/resources.ap_,
 * and compiles the generated R classes into target/classes.
 */
public class AndroidBuild {
    /**
     * Passed to aapt2 link with -I so that framework attributes resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches the first package attribute found anywhere in the manifest text.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path work = target.resolve("android");
        Path compiled = work.resolve("compiled");
        Path rDir = target.resolve("generated-sources/r");
        // Removing earlier output keeps the archives and R sources of dropped libraries out of
        // this link.
        delete(work);
        delete(rDir);
        Files.createDirectories(compiled);

        List<String> flats = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Path mainAars = target.resolve("aar/main");
        for (Path aar : list(target.resolve("aar/test"))) {
            // An AAR counts as main when a file with the same name also sits in aar/main. Only
            // aar/test is iterated.
            boolean main = Files.exists(mainAars.resolve(aar.getFileName()));
            Path out = target.resolve(main ? "classes" : "test-classes");
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = work.resolve("aar").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    // && binds tighter than ||, so this matches classes.jar or any jar under
                    // libs/.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), out);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        Path to = res.resolve(n);
                        Files.createDirectories(to.getParent());
                        String text = null;
                        if (n.endsWith(".xml")) {
                            // framework-res.apk predates android:lStar; a local attr keeps R's field name.
                            text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8)
                                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                            // Only XML is decoded and rewritten, as UTF-8; other resources are
                            // copied byte for byte.
                            Files.writeString(to, text);
                        } else {
                            Files.copy(zip.getInputStream(e), to);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        ZipEntry symbols = zip.getEntry("R.txt");
                        Matcher m = PACKAGE.matcher(manifest);
                        // getSize returns -1 when the size is unknown, which still counts. A
                        // missing or empty R.txt leaves the package out of --extra-packages.
                        if (m.find() && symbols != null && symbols.getSize() != 0) packages.add(m.group(1));
                    }
                }
            }
            // Only AARs that had res entries get a compiled archive.
            if (Files.isDirectory(res.resolve("res"))) {
                Path flat = compiled.resolve(name + ".zip");
                aapt2("compile", "--dir", res.resolve("res").toString(), "-o", flat.toString());
                flats.add(flat.toString());
            }
        }
        Path appFlat = compiled.resolve("app.zip");
        // The app's archive is added after every library archive, so it comes last in the -R
        // order.
        aapt2("compile", "--dir", base.resolve("src/main/res").toString(), "-o", appFlat.toString());
        flats.add(appFlat.toString());

        Path manifest = work.resolve("AndroidManifest.xml");
        Files.copy(base.resolve("src/main/AndroidManifest.xml"), manifest, StandardCopyOption.REPLACE_EXISTING);
        // --java writes the R sources to rDir, and --auto-add-overlay lets the -R archives add
        // resources that were not defined before them.
        List<String> link = new ArrayList<>(List.of("link", "-I", FRAMEWORK, "--manifest", manifest.toString(),
            "--java", rDir.toString(), "--auto-add-overlay", "-o", work.resolve("resources.ap_").toString()));
        // aapt2 takes the package list joined by colons.
        if (!packages.isEmpty()) link.addAll(List.of("--extra-packages", String.join(":", packages)));
        for (String flat : flats) link.addAll(List.of("-R", flat));
        aapt2(link.toArray(String[]::new));

        List<String> javac = new ArrayList<>(List.of("-d", target.resolve("classes").toString(), "-nowarn"));
        // Only the generated R sources are compiled, and they go into the main classes directory.
        try (Stream<Path> files = Files.walk(rDir)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // Null streams send javac's messages to the console; a nonzero result means a compile
        // error.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(String[]::new)) != 0) {
            throw new IllegalStateException("javac failed on R");
        }
    }

    /**
     * A missing directory yields an empty list. Sorting by path keeps the processing order the
     * same between runs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            // Directories and the jar manifest are skipped and existing files are replaced, so
            // when jars share a class the last one unpacked wins.
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path to = out.resolve(e.getName());
                Files.createDirectories(to.getParent());
                Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void aapt2(String... args) throws IOException, InterruptedException {
        // aapt2 is looked up on PATH and shares this process's console. A nonzero exit fails the
        // build and names the subcommand.
        List<String> cmd = new ArrayList<>(List.of("aapt2"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt2 " + args[0] + " failed");
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts deeper paths first, so files are deleted before their
            // directories.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
