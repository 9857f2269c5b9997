import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Android-library (AAR) preparation for a plain Maven build, no Android SDK.
 *
 * Run by exec-maven-plugin as a JDK 11+ single-file program:  java scripts/AarPrep.java key=value ...
 *
 *   aarFiles=DIR      the .aar files (maven-dependency-plugin copy-dependencies -DincludeTypes=aar)
 *   unpackTo=DIR      each AAR is unpacked to DIR/NAME/   (dependency:unpack cannot: "No such archiver: 'aar'")
 *   classes=DIR       classes.jar and libs/*.jar of every AAR are extracted here (target/classes)
 *   testAarFiles=DIR, testUnpackTo=DIR, testClasses=DIR   same for test-scope AARs (androidx.test:monitor ...)
 *
 *   and, to build resources (all optional together):
 *   aapt2=EXE  framework=APK  manifest=FILE  res=DIR  [assets=DIR]  work=DIR  gen=DIR
 *     1. aapt2 compile --dir AAR/res -o work/flat/NAME.zip   (cached per AAR), and the app's res/ to app.zip
 *     2. aapt2 link -I framework --manifest manifest --auto-add-overlay --warn-manifest-validation [-A AAR/assets]...
 *             --java work/r --output-text-symbols work/R.txt -o work/resources.apk
 *             -R lib1.zip ... -R libN.zip -R app.zip          (last overlay wins: the app's own resources)
 *        writes work/r/<app package>/R.java (every resource, final ids)
 *     3. work/r/<library package>/R.java for every AAR whose R.txt is non-empty: the symbols of that R.txt,
 *        with the final ids from work/R.txt (libraries' bytecode reads their own R fields with getstatic)
 *     4. work/r is copied to gen, touching only files whose content changed
 *
 *   Libraries are overlaid in file-name order (groupId.artifactId-version); the app's res/ last.
 */
public class AarPrep {

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new LinkedHashMap<>();
    for (String s : args) {
      int i = s.indexOf('=');
      if (i < 0) throw new IllegalArgumentException("expected key=value: " + s);
      o.put(s.substring(0, i), s.substring(i + 1));
    }
    long t0 = System.currentTimeMillis();
    List<Path> libs = unpackAll(o.get("aarFiles"), o.get("unpackTo"), o.get("classes"));
    unpackAll(o.get("testAarFiles"), o.get("testUnpackTo"), o.get("testClasses"));
    if (o.containsKey("manifest")) {
      buildResources(o, libs);
    }
    System.out.printf("[AarPrep] done in %d ms%n", System.currentTimeMillis() - t0);
  }

  static final Map<String, String> owner = new java.util.HashMap<>();       // class entry -> AAR
  static final Map<String, Integer> duplicates = new java.util.TreeMap<>();

  /** Unpacks every DIR/*.aar into unpackTo/NAME and extracts its jars into classesDir. */
  static List<Path> unpackAll(String aarDir, String unpackTo, String classesDir) throws IOException {
    List<Path> out = new ArrayList<>();
    if (aarDir == null || !Files.isDirectory(Paths.get(aarDir))) return out;
    List<Path> aars = list(Paths.get(aarDir), ".aar");
    // drop unpacked AARs that are no longer dependencies (a version changed); their classes may still be
    // in the classes dir: after changing versions, run "mvn clean"
    java.util.Set<String> current = new java.util.HashSet<>();
    for (Path aar : aars) current.add(aar.getFileName().toString().replaceAll("\\.aar$", ""));
    if (Files.isDirectory(Paths.get(unpackTo))) {
      for (Path d : list(Paths.get(unpackTo), "")) {
        if (Files.isDirectory(d) && !current.contains(d.getFileName().toString())) {
          System.out.println("[AarPrep] stale, removing " + d + " (run mvn clean after changing versions)");
          deleteTree(d);
        }
      }
    }
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = Paths.get(unpackTo).resolve(name);
      Path stamp = dir.resolve(".unpacked");
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir, null);
        Files.write(stamp, new byte[0]);
      }
      out.add(dir);
      if (classesDir != null) {
        Path classes = Paths.get(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs"), ".jar"));
        for (Path j : jars) {
          unzip(j, classes, e -> {
            if (!isClassPathEntry(e)) return false;
            String prev = e.endsWith(".class") ? owner.putIfAbsent(e, name) : null;
            if (prev != null && !prev.equals(name)) duplicates.merge(prev + " and " + name, 1, Integer::sum);
            return true;
          });
        }
      }
    }
    duplicates.forEach((libs, n) -> System.out.printf("[AarPrep] WARNING %d classes in both %s (the last one wins)%n", n, libs));
    duplicates.clear();
    System.out.printf("[AarPrep] %d AARs from %s -> %s (jars into %s)%n", out.size(), aarDir, unpackTo, classesDir);
    return out;
  }

  /** Skip signatures and the manifest; keep classes and Java resources (META-INF/services etc.). */
  static boolean isClassPathEntry(String entry) {
    String e = entry.toUpperCase();
    return !(e.equals("META-INF/MANIFEST.MF") || e.endsWith(".SF") || e.endsWith(".RSA") || e.endsWith(".DSA"));
  }

  static void buildResources(Map<String, String> o, List<Path> libs) throws Exception {
    String aapt2 = o.getOrDefault("aapt2", "aapt2");
    Path work = Paths.get(o.get("work"));
    Path flat = work.resolve("flat");
    Path gen = Paths.get(o.get("gen"));
    // R.java files are generated into work/r and copied to gen only when their content changed, so that
    // maven-compiler-plugin's stale-source check does not recompile everything on every build
    Path rTmp = work.resolve("r");
    Files.createDirectories(flat);
    deleteTree(rTmp);
    Files.createDirectories(rTmp);

    List<String> link = new ArrayList<>(List.of(aapt2, "link",
        "-I", o.get("framework"),
        "--manifest", o.get("manifest"),
        "--auto-add-overlay",
        // API 30+ manifest elements (<queries>) are unknown to Debian's aapt2 (Android 10):
        // "error: unexpected element <queries> found in <manifest>." -> make that a warning
        "--warn-manifest-validation",
        "--java", rTmp.toString(),
        "--output-text-symbols", work.resolve("R.txt").toString(),
        "-o", work.resolve("resources.apk").toString()));
    List<String> overlays = new ArrayList<>();
    Map<String, String> newerAttrs = parseNewerAttrs(o.getOrDefault("newerAndroidAttrs", "lStar:float"));
    for (Path lib : libs) {
      String name = lib.getFileName().toString();
      Path res = lib.resolve("res");
      if (Files.isDirectory(res) && !isEmptyTree(res)) {
        Path z = flat.resolve(name + ".zip");
        boolean rewritten = rewriteNewerAndroidAttrs(res, newerAttrs, name);
        if (rewritten || !Files.exists(z) || Files.getLastModifiedTime(z).compareTo(Files.getLastModifiedTime(lib.resolve(".unpacked"))) < 0) {
          run(List.of(aapt2, "compile", "--dir", res.toString(), "-o", z.toString()));
        }
        overlays.add(z.toString());
      }
      Path assets = lib.resolve("assets");
      if (Files.isDirectory(assets) && !isEmptyTree(assets)) {
        link.add("-A");
        link.add(assets.toString());
      }
    }
    // app resources: compiled last and linked as the LAST overlay, so they win over the libraries'
    Path appZip = flat.resolve("app.zip");
    Files.deleteIfExists(appZip);
    run(List.of(aapt2, "compile", "--dir", o.get("res"), "-o", appZip.toString()));
    overlays.add(appZip.toString());
    String appAssets = o.get("assets");
    if (appAssets != null && Files.isDirectory(Paths.get(appAssets))) {
      link.add("-A");
      link.add(appAssets);
    }
    String appPkg = manifestPackage(Paths.get(o.get("manifest")));
    for (String z : overlays) {
      link.add("-R");
      link.add(z);
    }
    Files.write(work.resolve("link-command.txt"), String.join(" \\\n  ", link).getBytes());
    run(link);  // writes gen/<app package>/R.java (all resources) and work/R.txt (final ids)
    // aapt2 also writes Manifest.java for the manifest's own <permission>s; the app keeps its own copy
    Files.deleteIfExists(rTmp.resolve(appPkg.replace('.', '/')).resolve("Manifest.java"));

    // R classes for the libraries: only the symbols each library lists in its own R.txt, with the
    // final ids from the app's R.txt (what AGP does).  aapt2's --extra-packages would instead copy the
    // complete R.java into every package: 42 x 1.7 MB = 73 MB of source here.
    Map<String, String> finalSymbols = readSymbols(work.resolve("R.txt"));
    TreeSet<String> done = new TreeSet<>();
    done.add(appPkg);
    for (Path lib : libs) {
      Path rtxt = lib.resolve("R.txt");
      if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
      if (pkg == null || !done.add(pkg)) continue;
      writeR(rTmp, pkg, readSymbols(rtxt).keySet(), finalSymbols, lib);
    }
    syncTree(rTmp, gen);
    done.remove(appPkg);
    System.out.printf("[AarPrep] linked %s: %d overlays; R for %s (aapt2) + %d library packages%n",
        work.resolve("resources.apk"), overlays.size(), appPkg, done.size());
  }

  /**
   * android: attributes that the framework-res.apk we link against (Debian's, API 29) does not define, but that a
   * library's declare-styleable lists as {@code <attr name="android:NAME"/>} (androidx.core >= 1.7:
   * ColorStateListItem's android:lStar, API 31).  aapt2 link would fail with
   * "resource android:attr/NAME not found".  Each is rewritten, before aapt2 compile, to a library attr
   * {@code <attr name="android_NAME" format="FORMAT"/>}: the styleable field is then still called
   * Styleable_android_NAME, so the library's bytecode links; only the id is an app attr (0x7f...) instead of
   * the framework's, so XML written with android:NAME cannot set it (app:NAME / the library's own attr still can).
   * Argument newerAndroidAttrs=NAME:FORMAT,NAME:FORMAT (default lStar:float).
   * Returns true when a file was changed (the AAR's compiled zip must then be rebuilt).
   */
  static boolean rewriteNewerAndroidAttrs(Path res, Map<String, String> attrs, String lib) throws IOException {
    if (attrs.isEmpty()) return false;
    boolean changed = false;
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) {
      xmls = s.filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".xml")).collect(java.util.stream.Collectors.toList());
    }
    for (Path f : xmls) {
      String text = Files.readString(f);
      String out = text;
      for (Map.Entry<String, String> a : attrs.entrySet()) {
        String n = Pattern.quote(a.getKey());
        if (f.getParent().getFileName().toString().startsWith("values")) {
          out = out.replaceAll("<attr\\s+name=\"android:" + n + "\"\\s*/>",
              Matcher.quoteReplacement("<attr name=\"android_" + a.getKey() + "\" format=\"" + a.getValue() + "\"/>"));
        }
        if (Pattern.compile("android:(attr/)?" + n + "\\b").matcher(out).find()) {
          System.out.printf("[AarPrep] WARNING %s: %s still uses android:%s (not rewritten; aapt2 link will fail)%n",
              lib, res.relativize(f), a.getKey());
        }
      }
      if (!out.equals(text)) {
        Files.writeString(f, out);
        System.out.printf("[AarPrep] %s: %s: android: attrs newer than the framework rewritten to local attrs %s%n",
            lib, res.relativize(f), attrs.keySet());
        changed = true;
      }
    }
    return changed;
  }

  static Map<String, String> parseNewerAttrs(String spec) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String p : spec.split(",")) {
      p = p.trim();
      if (p.isEmpty()) continue;
      String[] nf = p.split(":", 2);
      m.put(nf[0], nf.length > 1 ? nf[1] : "float");
    }
    return m;
  }

  /** "type name" -> "javaType|value" from an R.txt ("int anim foo 0x7f010000", "int[] styleable Bar { 0x.., 0x.. }"). */
  static Map<String, String> readSymbols(Path rtxt) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] f = line.trim().split(" ", 4);
      if (f.length < 4) continue;
      m.put(f[1] + " " + f[2], f[0] + "|" + f[3]);
    }
    return m;
  }

  static void writeR(Path gen, String pkg, Iterable<String> wanted, Map<String, String> fin, Path lib) throws IOException {
    Map<String, StringBuilder> byType = new java.util.TreeMap<>();
    int missing = 0;
    for (String key : wanted) {
      String v = fin.get(key);
      if (v == null) { missing++; continue; }
      String[] tn = key.split(" ", 2);
      String[] jv = v.split("\\|", 2);
      String value = jv[0].equals("int[]") ? "{" + jv[1].replaceAll("^\\{|\\}$", "") + "}" : jv[1];
      byType.computeIfAbsent(tn[0], t -> new StringBuilder())
          .append("    public static final ").append(jv[0]).append(' ').append(tn[1]).append(" = ").append(value).append(";\n");
    }
    StringBuilder src = new StringBuilder("/* generated by AarPrep from ").append(lib.getFileName()).append("/R.txt */\n")
        .append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
      src.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n")
          .append(e.getValue()).append("  }\n");
    }
    src.append("}\n");
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, src);
    if (missing > 0) System.out.printf("[AarPrep] WARNING %s: %d symbols of R.txt not in the linked table%n", pkg, missing);
  }

  static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.exists(manifest)) return null;
    Matcher m = PACKAGE.matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static void run(List<String> cmd) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) {
      throw new IllegalStateException("exit " + rc + ": " + String.join(" ", cmd));
    }
  }

  interface EntryFilter { boolean accept(String entryName); }

  static void unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
    Files.createDirectories(dest);
    Path root = dest.toAbsolutePath().normalize();
    try (ZipFile zf = new ZipFile(zip.toFile())) {
      Enumeration<? extends ZipEntry> en = zf.entries();
      while (en.hasMoreElements()) {
        ZipEntry e = en.nextElement();
        if (filter != null && !filter.accept(e.getName())) continue;
        Path target = root.resolve(e.getName()).normalize();
        if (!target.startsWith(root)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          try (InputStream in = zf.getInputStream(e)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
  }

  /** Makes dest's files equal to src's, touching only files whose content differs. */
  static void syncTree(Path src, Path dest) throws IOException {
    java.util.Set<Path> keep = new java.util.HashSet<>();
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        Path rel = src.relativize(f);
        Path d = dest.resolve(rel);
        keep.add(d);
        if (!Files.exists(d) || Files.mismatch(f, d) != -1) {
          Files.createDirectories(d.getParent());
          Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    if (Files.isDirectory(dest)) {
      try (Stream<Path> s = Files.walk(dest)) {
        for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
          if (!keep.contains(f)) Files.delete(f);
        }
      }
    }
  }

  static List<Path> list(Path dir, String suffix) throws IOException {
    List<Path> r = new ArrayList<>();
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*" + suffix)) {
      for (Path p : ds) r.add(p);
    }
    r.sort(Comparator.comparing(Path::toString));
    return r;
  }

  static boolean isEmptyTree(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.noneMatch(Files::isRegularFile);
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }
}
