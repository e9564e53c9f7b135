/*
 * Builds the Android parts that Robolectric tests need from AAR libraries, in two steps. The first
 * step copies the classes from each AAR's jars into target/classes or target/test-classes. The
 * second step merges the app's manifest and links the app's resources together with every AAR's
 * resources through aapt. Each step runs only when its stamp, a list of each input's path, size
 * and modified time, differs from the one saved after its last success. The properties file that
 * points the tests at those outputs is rewritten on every run.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Unpacks the AARs copied to target/aar/{main,test}, links their resources with aapt and writes Robolectric's test_config. */
public class Aars {
  static final Path T = Path.of("target"), MANIFEST = Path.of("src/main/AndroidManifest.xml"), RES = Path.of("src/main/res");
  /**
   * (?s) lets the body span lines, and the lazy group stops at the first closing tag. (?<!/)
   * rejects a self-closing <application .../>, which has no body to copy.
   */
  static final Pattern APP = Pattern.compile("(?s)<application\\b[^>]*?(?<!/)>(.*?)</application>");

  public static void main(String[] args) throws Exception {
    // An AAR whose file name appears under both main and test is kept in the main list only.
    List<Path> main = list(T.resolve("aar/main"), ".aar"), test = list(T.resolve("aar/test"), ".aar");
    Set<Path> names = main.stream().map(Path::getFileName).collect(Collectors.toSet());
    test.removeIf(p -> names.contains(p.getFileName()));
    List<Path> all = new ArrayList<>(main);
    all.addAll(test);
    // The script itself is a stamp input, so editing it reruns both steps.
    Path tool = Path.of("tools/Aars.java");
    if (changed("jars", all, List.of(tool))) {
      // The seen set is shared by both unpack calls, so a path already written from a main AAR is
      // not written again from a test AAR.
      Set<String> seen = new HashSet<>();
      unpack(main, T.resolve("classes"), seen);
      unpack(test, T.resolve("test-classes"), seen);
      done("jars", all, List.of(tool));
    }
    // An empty extension matches every regular file, so any change under res triggers relinking.
    List<Path> inputs = new ArrayList<>(list(RES, ""));
    inputs.addAll(List.of(MANIFEST, tool));
    if (changed("res", all, inputs)) {
      link(all, test);
      done("res", all, inputs);
    }
    Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Absolute, normalised paths keep the config valid whatever directory the tests run from.
    Files.writeString(cfg, "android_merged_manifest=" + abs(T.resolve("manifest/AndroidManifest.xml")) + "\nandroid_resource_apk=" + abs(T.resolve("resources.ap_"))
        + "\nandroid_merged_assets=" + abs(Path.of("src/main/assets")) + "\nandroid_merged_resources=" + abs(RES) + "\nandroid_custom_package=com.eltavex.tv\n");
  }

  static void unpack(List<Path> aars, Path out, Set<String> seen) throws IOException {
    Map<String, Set<String>> services = new TreeMap<>();
    for (Path aar : aars) {
      String stem = aar.getFileName().toString().replace(".aar", "");
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          if (!e.getName().equals("classes.jar") && !(e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) continue;
          // Each nested jar is read as a stream from inside the AAR, without being extracted
          // first.
          ZipInputStream in = new ZipInputStream(z.getInputStream(e));
          for (ZipEntry j; (j = in.getNextEntry()) != null; ) {
            String n = j.getName();
            if (j.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")) continue;
            byte[] b = in.readAllBytes();
            // Service files from all the jars are merged into one set of trimmed, non-blank lines
            // in first-seen order. The merged files are written after the loop and are not tracked
            // in seen.
            if (n.startsWith("META-INF/services/")) {
              services.computeIfAbsent(n, k -> new LinkedHashSet<>()).addAll(new String(b, UTF_8).lines().map(String::trim).filter(s -> !s.isEmpty()).toList());
              continue;
            }
            // A second file such as META-INF/a.kotlin_module coming from x.aar is renamed
            // META-INF/a_x.kotlin_module, so both copies are kept.
            if (n.endsWith(".kotlin_module") && seen.contains(n)) n = n.replace(".kotlin_module", "_" + stem + ".kotlin_module");
            if (seen.add(n)) write(out.resolve(n), b);
          }
        }
      }
    }
    for (var s : services.entrySet()) write(out.resolve(s.getKey()), (String.join("\n", s.getValue()) + "\n").getBytes(UTF_8));
  }

  static void link(List<Path> aars, List<Path> test) throws Exception {
    Path res = T.resolve("aar-res"), gen = T.resolve("generated-sources/r");
    // Clears earlier output so that resources removed from an AAR do not linger.
    delete(res);
    delete(gen);
    Files.createDirectories(gen);
    // Declares the attribute that android:lStar references are renamed to below.
    write(res.resolve("fix/values/attrs.xml"), "<resources><attr name=\"android_lStar\" format=\"float\"/></resources>".getBytes(UTF_8));
    // aapt takes the first match among the -S folders, so the app's res, listed first, wins over
    // AAR resources. The -M manifest is written further down, before aapt runs.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", T.resolve("manifest/AndroidManifest.xml").toString(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(), "-F", T.resolve("resources.ap_").toString(), "-S", RES.toString()));
    Set<String> pkgs = new LinkedHashSet<>();
    StringBuilder apps = new StringBuilder();
    for (Path aar : aars) {
      Path dir = res.resolve(aar.getFileName().toString().replace(".aar", ""));
      try (ZipFile z = new ZipFile(aar.toFile())) {
        // Each AAR must contain an AndroidManifest.xml, since a missing entry gives null to
        // getInputStream.
        String manifest = new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes(), UTF_8);
        // Only test AARs add their application children to the merged manifest.
        if (test.contains(aar)) APP.matcher(manifest).results().forEach(m -> apps.append(m.group(1)));
        boolean any = false;
        for (ZipEntry e : Collections.list(z.entries())) {
          // Keeps only files at least one folder deep under res. For example, res/values/v.xml is
          // kept, while res/x.txt has no '/' after index 4 and is skipped.
          if (e.isDirectory() || !e.getName().startsWith("res/") || e.getName().indexOf('/', 4) < 0) continue;
          byte[] b = z.getInputStream(e).readAllBytes();
          if (e.getName().endsWith(".xml")) b = new String(b, UTF_8).replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
              .replace("\"android:lStar\"", "\"android_lStar\"").getBytes(UTF_8);
          write(dir.resolve(e.getName()), b);
          any = true;
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        // An AAR's package joins --extra-packages only when that AAR supplied resources.
        if (any) {
          cmd.addAll(List.of("-S", dir.resolve("res").toString()));
          if (m.find()) pkgs.add(m.group(1));
        }
      }
    }
    cmd.addAll(List.of("-S", res.resolve("fix").toString(), "--extra-packages", String.join(":", pkgs)));
    write(T.resolve("manifest/AndroidManifest.xml"), Files.readString(MANIFEST).replace("</application>", apps + "</application>").getBytes(UTF_8));
    // A failure throws before done runs, so the next build retries linking.
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
    Files.delete(gen.resolve("com/eltavex/tv/R.java"));
  }

  /**
   * A missing folder gives an empty mutable list, which main's removeIf needs. Sorting keeps
   * stamps stable between runs.
   */
  static List<Path> list(Path dir, String ext) throws IOException {
    if (!Files.isDirectory(dir)) return new ArrayList<>();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(ext)).sorted().collect(Collectors.toList());
    }
  }

  static String stamp(List<Path> a, List<Path> b) throws IOException {
    StringBuilder s = new StringBuilder();
    // Each input adds one line, for example "src/main/res/a.xml 120 <time>".
    for (Path p : Stream.concat(a.stream(), b.stream()).toList()) s.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
    return s.toString();
  }

  static boolean changed(String name, List<Path> a, List<Path> b) throws IOException {
    Path f = T.resolve("aars-" + name + ".stamp");
    return !Files.exists(f) || !Files.readString(f).equals(stamp(a, b));
  }

  static void done(String name, List<Path> a, List<Path> b) throws IOException {
    Files.writeString(T.resolve("aars-" + name + ".stamp"), stamp(a, b));
  }

  static void write(Path p, byte[] b) throws IOException {
    Files.createDirectories(p.getParent());
    Files.write(p, b);
  }

  /**
   * Reverse order deletes files before the folders that contain them.
   */
  static void delete(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
  }

  static String abs(Path p) {
    return p.toAbsolutePath().normalize().toString();
  }
}
