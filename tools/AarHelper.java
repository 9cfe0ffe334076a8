/*
 * Prepares Android library archives for a JVM-only build through one pass of main, whose steps run
 * in a fixed order over shared static state. arg holds the options and work is the scratch
 * directory. frameworkAttrs must be filled before any resource rewrite or manifest cleaning,
 * because both drop android: attributes missing from it. macros must hold the macros of every
 * resource directory before any file is rewritten. runAapt leaves R.txt and generated.txt behind
 * for writeLibraryRs, and the stamp is written only after every step succeeds.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build helper run by the pom (exec, generate-sources) as a single-file source program:
 * {@code java tools/AarHelper.java key=value...}. Needs only the JDK and Debian's aapt.
 * <p>
 * It brings the AARs listed by dependency:list to javac, aapt and Robolectric: unpacks their classes into
 * target/classes (test-scope ones into target/test-classes), rewrites their resources for aapt v1 and
 * the API 29 framework-res.apk, merges their manifests into the app's, runs aapt (R.java, resources.ap_),
 * writes one R.java per library package from the library's R.txt with the app's ids, and writes
 * Robolectric's test_config.properties. Nothing is done when none of its inputs changed.
 */
public class AarHelper {
    /**
     * Matched against attribute namespaces in the namespace-aware DOM; clean also compares
     * TOOLS_NS with attribute values, which catches the xmlns:tools declaration itself.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Options split at the first '='. A key main needs but that was not passed gives null, and
     * Path.of then throws.
     */
    static final Map<String, String> arg = new HashMap<>();
    /**
     * Scratch directory holding libs/, app-res/, aapt-gen/, the merged manifest, R.txt, stamp.txt,
     * unpacked.txt and generated.txt.
     */
    static Path work;
    /** Public attributes of the framework (android:x) that aapt can resolve. */
    static Set<String> frameworkAttrs = new HashSet<>();
    /**
     * Macro name to trimmed body, gathered from every resource directory; a later definition with
     * the same name replaces an earlier one.
     */
    static final Map<String, String> macros = new HashMap<>();

    /**
     * scope is the last colon field before the path. dirName of group "g" and artifact "a" is
     * "g_a", so two AARs with the same group and artifact share one directory.
     */
    record Aar(String group, String artifact, String scope, Path file) {
        String dirName() { return group + "_" + artifact; }
        boolean test() { return scope.equals("test"); }
    }

    public static void main(String[] args) throws Exception {
        // An argument without '=' makes indexOf return -1, and substring(0, -1) throws.
        for (String a : args) arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        work = Path.of(arg.get("work"));
        List<Aar> aars = readList(Path.of(arg.get("aarList")));
        Path stampFile = work.resolve("stamp.txt");
        String stamp = stamp(aars, args);
        // Rerunning needs either a changed input or a missing output, so deleting target/classes
        // or the apk forces a full rebuild.
        if (stamp.equals(read(stampFile)) && outputsExist()) {
            log("up to date");
            return;
        }
        // Removing the stamp first means a run that fails partway is never treated as up to date.
        Files.deleteIfExists(stampFile);
        // Must come before rewriteRes and mergeManifests, because both consult this set.
        frameworkAttrs = frameworkAttrs();
        // Deletes the class files the previous run unpacked, so classes of a dropped library do
        // not linger in the output directories.
        removeUnpacked();
        List<String> unpacked = new ArrayList<>();
        List<Path> libs = new ArrayList<>();
        for (Aar aar : aars) {
            Path dir = work.resolve("libs").resolve(aar.dirName());
            deleteTree(dir);
            // Without a record list the whole AAR is unpacked, manifest and R.txt included,
            // because later steps read them from dir.
            unzip(Files.newInputStream(aar.file()), dir, null);
            Path target = Path.of(arg.get(aar.test() ? "testClasses" : "classes"));
            // A missing classes.jar is skipped by the exists check below.
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs"), ".jar"));
            for (Path jar : jars) {
                // The record list collects each class file written, for unpacked.txt.
                if (Files.exists(jar)) unzip(Files.newInputStream(jar), target, unpacked);
            }
            // Test-scope AARs add only classes; their resources, manifests and R classes are left
            // out.
            if (!aar.test()) libs.add(dir);
        }
        Files.write(work.resolve("unpacked.txt"), unpacked);

        // Resources are rewritten in place, so the app's sources are copied first and never
        // modified.
        Path appRes = work.resolve("app-res");
        deleteTree(appRes);
        Path srcRes = Path.of(arg.get("res"));
        if (Files.isDirectory(srcRes)) copyTree(srcRes, appRes);
        List<Path> resDirs = new ArrayList<>(List.of(appRes));
        libs.stream().map(l -> l.resolve("res")).filter(Files::isDirectory).forEach(resDirs::add);
        // Every macro is collected before any rewrite, because a file may use a macro defined in
        // another library's directory.
        for (Path res : resDirs) collectMacros(res);
        for (Path res : resDirs) rewriteRes(res);

        String appPackage = mergeManifests(libs, work.resolve("AndroidManifest.xml"));
        runAapt(resDirs, libs, appPackage);
        writeLibraryRs(libs, appPackage);
        writeTestConfig(appPackage);
        Files.writeString(stampFile, stamp);
    }

    // ---- inputs, up-to-date check ----

    /** Reads dependency:list output: "   group:artifact:aar[:classifier]:version:scope:/path[ -- module x]". */
    static List<Aar> readList(Path file) throws IOException {
        // Example line "g:a:aar:v:test:/r/a.aar" splits at ":/" into fields g, a, aar, v, test and
        // path "/r/a.aar". Lines lacking ":/" or ":aar:" (jars, headers) are skipped.
        List<Aar> aars = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.trim().replaceAll(" -- .*$", "");
            int path = line.indexOf(":/");
            if (path < 0 || !line.contains(":aar:")) continue;
            String[] c = line.substring(0, path).split(":");
            aars.add(new Aar(c[0], c[1], c[c.length - 1], Path.of(line.substring(path + 1))));
        }
        return aars;
    }

    /** A digest of every input: arguments, this helper, the AARs, the app manifest, res and assets. */
    static String stamp(List<Aar> aars, String[] args) throws Exception {
        // Uses file sizes and modification times rather than contents, so a file rewritten with
        // the same size and time goes unnoticed.
        StringBuilder s = new StringBuilder(String.join("\n", args));
        // tools/AarHelper.java is resolved against the working directory the pom runs java from.
        List<Path> inputs = new ArrayList<>(List.of(Path.of("tools/AarHelper.java"), Path.of(arg.get("manifest")),
                Path.of(arg.get("framework"))));
        aars.forEach(a -> inputs.add(a.file()));
        for (String dir : List.of("res", "assets")) {
            if (Files.isDirectory(Path.of(arg.get(dir)))) inputs.addAll(list(Path.of(arg.get(dir)), ""));
        }
        for (Path p : inputs) {
            // A missing input is recorded as "-", so creating it later changes the digest.
            s.append('\n').append(p).append(' ').append(Files.exists(p) ? Files.size(p) + " " + Files.getLastModifiedTime(p) : "-");
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.toString().getBytes(StandardCharsets.UTF_8));
        return java.util.HexFormat.of().formatHex(hash);
    }

    static boolean outputsExist() throws IOException {
        // Every class file recorded last time must still exist, which catches a clean of
        // target/classes that left the work directory intact.
        Path unpacked = work.resolve("unpacked.txt");
        return Files.exists(Path.of(arg.get("apk"))) && Files.exists(testConfig()) && Files.exists(unpacked)
                && Files.readAllLines(unpacked).stream().allMatch(f -> Files.exists(Path.of(f)));
    }

    static void removeUnpacked() throws IOException {
        Path unpacked = work.resolve("unpacked.txt");
        if (!Files.exists(unpacked)) return;
        for (String f : Files.readAllLines(unpacked)) Files.deleteIfExists(Path.of(f));
        Files.delete(unpacked);
    }

    static Set<String> frameworkAttrs() throws Exception {
        // Keeps only attr names from dump lines whose flags equal exactly this value, which the
        // field comment calls public.
        Pattern p = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x40000000");
        return run(List.of("aapt", "dump", "resources", arg.get("framework"))).lines()
                .map(p::matcher).filter(Matcher::find).map(m -> m.group(1)).collect(Collectors.toSet());
    }

    // ---- resource rewrites for aapt v1 and the API 29 framework ----

    static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");

    static void collectMacros(Path res) throws IOException {
        for (Path f : list(res, ".xml")) {
            // Plain regex over the file text: a macro body containing '<' is not matched.
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void rewriteRes(Path res) throws IOException {
        int maxSdk = Integer.parseInt(arg.get("maxSdk"));
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : dirs.toList()) {
                // The directory name is split into qualifiers: with maxSdk 29, "values-v31" is
                // deleted (31 > 29), while "values-night-v28" and "drawable" stay.
                boolean tooNew = Stream.of(dir.getFileName().toString().split("-"))
                        .anyMatch(q -> q.matches("v\\d+") && Integer.parseInt(q.substring(1)) > maxSdk);
                if (tooNew) deleteTree(dir);
            }
        }
        for (Path f : list(res, ".xml")) {
            String text = Files.readString(f);
            // Files under any values* directory get the values-specific rewrites.
            String out = rewriteXml(text, f.getParent().getFileName().toString().startsWith("values"));
            // Writing only on change leaves untouched files with their original timestamps.
            if (!out.equals(text)) Files.writeString(f, out);
        }
    }

    static String rewriteXml(String s, boolean values) {
        // Macro definitions are removed here, because collectMacros already stored them.
        s = MACRO.matcher(s).replaceAll("");
        // Up to five passes resolve macros whose bodies use other macros; an unknown name is left
        // as written, and the loop stops after five passes.
        for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
            s = replace(s, "@macro/([\\w.]+)", m -> macros.getOrDefault(m.group(1), m.group()));
        }
        if (values) {
            // Example: <id name="x"/> becomes <item type="id" name="x"/>.
            s = replace(s, "<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>");
            // Only dimens ending in '%' are moved into an item element.
            s = replace(s, "<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>",
                    m -> "<item name=\"" + m.group(1) + "\" type=\"dimen\">" + m.group(2) + "</item>");
            // android: attrs in styleables: no format for known ones; unknown ones become app attrs android_x
            s = replace(s, "<attr\\b([^>]*?)name=\"android:(\\w+)\"([^>]*?)(/?)>", m -> {
                // Any format attribute is dropped from the remaining attributes, so a known
                // framework attr is only referenced, never redefined.
                String rest = (m.group(1) + m.group(3)).replaceAll("\\s*format=\"[^\"]*\"", "");
                // Example: <attr name="android:foo" format="dimension"/>, with foo not public,
                // becomes an app attr android_foo accepting every listed format.
                return frameworkAttrs.contains(m.group(2))
                        ? "<attr" + rest + " name=\"android:" + m.group(2) + "\"" + m.group(4) + ">"
                        : "<attr" + rest + " name=\"android_" + m.group(2) + "\" format=\"float|integer|boolean|color"
                                + "|dimension|fraction|string|reference\"" + m.group(4) + ">";
            });
            // A style item naming a non-public android: attribute is removed whole, value
            // included.
            s = replace(s, "<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>", m -> known(m.group(1), m.group()));
        } else {
            // In layouts and other non-values files, every @id/ reference is turned into @+id/ so
            // aapt creates the id where it is used.
            s = s.replace("=\"@id/", "=\"@+id/");
        }
        // Runs on every file: each android:x="..." with x not public is deleted, together with its
        // leading whitespace.
        return replace(s, "\\s+android:(\\w+)=\"[^\"]*\"", m -> known(m.group(1), m.group()));
    }

    static String known(String attr, String text) {
        return frameworkAttrs.contains(attr) ? text : "";
    }

    static String replace(String s, String regex, Function<MatchResult, String> f) {
        // quoteReplacement makes '$' and '\' in the produced text literal instead of group
        // references.
        return Pattern.compile(regex).matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
    }

    // ---- manifest merge (a subset of AGP's) ----

    /** Merges the libraries' permissions, features and application children into the app manifest. */
    static String mergeManifests(List<Path> libs, Path out) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getAttributeNS and getNamespaceURI to see the
        // android and tools namespaces.
        dbf.setNamespaceAware(true);
        Document app = dbf.newDocumentBuilder().parse(Path.of(arg.get("manifest")).toFile());
        Element root = app.getDocumentElement();
        String appPackage = root.getAttribute("package");
        Element application = first(root, "application");
        // The element is added so that library application children always have a parent to merge
        // into.
        if (application == null) application = (Element) root.appendChild(app.createElement("application"));
        Set<String> removed = new HashSet<>();
        // Removal markers are honoured both on top-level elements and on children of application;
        // each is recorded by key and dropped from the app manifest.
        for (Element e : elements(root, null)) {
            for (Element c : e == application ? elements(application, null) : List.of(e)) {
                if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) {
                    removed.add(key(c, appPackage));
                    c.getParentNode().removeChild(c);
                }
            }
        }
        for (Path lib : libs) {
            Path manifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(manifest)) continue;
            Element libRoot = dbf.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement();
            String libPackage = libRoot.getAttribute("package");
            for (Element e : elements(libRoot, null)) {
                // Other top-level library elements are ignored.
                if (List.of("uses-permission", "permission", "uses-feature").contains(e.getTagName())) {
                    merge(root, e, libPackage, removed);
                } else if (e.getTagName().equals("application")) {
                    for (Element c : elements(e, null)) merge(application, c, libPackage, removed);
                }
            }
        }
        // Cleaning runs after merging, so library elements lose tools and unknown android
        // attributes too, and placeholders in them are filled.
        clean(root, appPackage);
        Files.createDirectories(out.getParent());
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(out.toFile()));
        return appPackage;
    }

    /** Adds a library element unless the app removed it; an element of the same name gets its new children. */
    static void merge(Element parent, Element lib, String libPackage, Set<String> removed) {
        String key = key(lib, libPackage);
        if (removed.contains(key)) return;
        for (Element have : elements(parent, lib.getTagName())) {
            // Only elements carrying android:name merge into an existing match; nameless ones such
            // as a bare intent-filter are always appended.
            if (key(have, libPackage).equals(key) && lib.hasAttributeNS(ANDROID_NS, "name")) {
                // A matching element, such as the same activity declared by the app, receives the
                // library's children recursively instead of being duplicated.
                for (Element c : elements(lib, null)) merge(have, c, libPackage, removed);
                return;
            }
        }
        Element copy = (Element) parent.getOwnerDocument().importNode(lib, true);
        String name = copy.getAttributeNS(ANDROID_NS, "name");
        // A dot-relative name is expanded with the library's package, because the merged manifest
        // carries the app's package; child elements keep their names as written.
        if (name.startsWith(".")) copy.setAttributeNS(ANDROID_NS, "android:name", libPackage + name);
        parent.appendChild(copy);
    }

    static String key(Element e, String pkg) {
        String name = e.getAttributeNS(ANDROID_NS, "name");
        // Example: tag activity, name ".Main", package "a.b" gives "activity:a.b.Main"; an unnamed
        // element gives "activity:".
        return e.getTagName() + ":" + (name.startsWith(".") ? pkg + name : name);
    }

    /** Drops tools: attributes and android: attributes API 29 lacks; fills in ${applicationId}. */
    static void clean(Element e, String appPackage) {
        // Runs from the end because removing an attribute shifts the indexes of those after it.
        for (int i = e.getAttributes().getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) e.getAttributes().item(i);
            boolean tools = TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue());
            // && binds tighter than ||: any tools attribute is removed, and an android attribute
            // only when it is not public.
            if (tools || ANDROID_NS.equals(a.getNamespaceURI()) && !frameworkAttrs.contains(a.getLocalName())) {
                e.removeAttributeNode(a);
            } else {
                a.setValue(a.getValue().replace("${applicationId}", appPackage));
            }
        }
        for (Element c : elements(e, null)) clean(c, appPackage);
    }

    static List<Element> elements(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Direct children only; a null tag accepts every element.
            if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))) out.add(e);
        }
        return out;
    }

    static Element first(Element parent, String tag) {
        List<Element> found = elements(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- aapt and R classes ----

    static void runAapt(List<Path> resDirs, List<Path> libs, String appPackage) throws Exception {
        Path gen = work.resolve("aapt-gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m with -J writes R.java under gen, --output-text-symbols writes R.txt into work, -F
        // writes the resource apk, and --auto-add-overlay lets later -S directories add resources
        // the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", work.resolve("AndroidManifest.xml").toString(), "-I", arg.get("framework"),
                "-J", gen.toString(), "--output-text-symbols", work.toString(), "-F", arg.get("apk")));
        if (Files.isDirectory(Path.of(arg.get("assets")))) cmd.addAll(List.of("-A", arg.get("assets")));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        // a library without R.txt gets its R class from aapt itself
        String extra = libs.stream().filter(l -> Files.exists(l.resolve("res")) && !Files.exists(l.resolve("R.txt")))
                .map(AarHelper::manifestPackage).filter(p -> !p.isEmpty()).collect(Collectors.joining(":"));
        if (!extra.isEmpty()) cmd.addAll(List.of("--extra-packages", extra));
        run(cmd);
        Set<Path> written = new HashSet<>();
        // aapt's sources are copied into gen only when different; the relative paths go to
        // generated.txt so writeLibraryRs keeps them.
        for (Path f : list(gen, ".java")) written.add(writeIfChanged(gen.relativize(f), Files.readString(f)));
        Files.writeString(work.resolve("generated.txt"), written.stream().map(Path::toString).collect(Collectors.joining("\n")));
    }

    /** One R class per library package, with the library's R.txt symbols and the app's ids (as AGP does). */
    static void writeLibraryRs(List<Path> libs, String appPackage) throws Exception {
        Map<String, String> appIds = new HashMap<>();
        // Example app line "int string title 0x7f0c0012" is keyed "string title" and kept whole.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            appIds.put(p[1] + " " + p[2], line);
        }
        Map<String, TreeMap<String, TreeMap<String, String>>> packages = new LinkedHashMap<>();
        for (Path lib : libs) {
            String pkg = manifestPackage(lib);
            // Skipped: libraries without R.txt (aapt wrote their R through --extra-packages),
            // those sharing the app's package (aapt's own R covers them) and those without a
            // readable package.
            if (!Files.exists(lib.resolve("R.txt")) || pkg.equals(appPackage) || pkg.isEmpty()) continue;
            int missing = 0;
            for (String line : Files.readAllLines(lib.resolve("R.txt"))) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                // Only the library's type and name are used. The app's line supplies the Java type
                // and value, so "int[] styleable X { ... }" becomes "public static final int[] X =
                // { ... };".
                String app = appIds.get(p[1] + " " + p[2]);
                if (app == null) {
                    missing++;
                    continue;
                }
                String[] a = app.split(" ", 4);
                // TreeMaps sort types and fields by name; libraries declaring the same package
                // fill one class.
                packages.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeMap<>())
                        .put(p[2], "public static final " + a[0] + " " + a[2] + " = " + a[3] + ";");
            }
            // Symbols absent from the app table are only counted and logged; the R class is still
            // written without them.
            if (missing > 0) log(pkg + ".R: " + missing + " symbols not in the app table");
        }
        Set<String> written = new HashSet<>(Files.readAllLines(work.resolve("generated.txt")));
        for (var pkg : packages.entrySet()) {
            StringBuilder s = new StringBuilder("/* Generated by tools/AarHelper.java from the library's R.txt. */\n")
                    .append("package ").append(pkg.getKey()).append(";\n\npublic final class R {\n");
            for (var type : pkg.getValue().entrySet()) {
                s.append("    public static final class ").append(type.getKey()).append(" {\n");
                type.getValue().values().forEach(f -> s.append("        ").append(f).append('\n'));
                s.append("    }\n");
            }
            // The file name comes from the package, e.g. "a.b" gives a/b/R.java under gen.
            Path rel = Path.of(pkg.getKey().replace('.', '/'), "R.java");
            writeIfChanged(rel, s.append("}\n").toString());
            written.add(rel.toString());
        }
        // Any .java file in gen written neither by aapt nor here is deleted, removing R classes of
        // libraries that are gone.
        Path out = Path.of(arg.get("gen"));
        for (Path f : list(out, ".java")) {
            if (!written.contains(out.relativize(f).toString())) Files.delete(f);
        }
    }

    static Path writeIfChanged(Path rel, String content) throws IOException {
        Path f = Path.of(arg.get("gen")).resolve(rel);
        // An identical file is left untouched, keeping its timestamp.
        if (!content.equals(read(f))) {
            Files.createDirectories(f.getParent());
            Files.writeString(f, content);
        }
        return rel;
    }

    static String manifestPackage(Path lib) {
        try {
            // Regex over the raw text; a missing or unreadable manifest, or one without package=,
            // yields "".
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            return m.find() ? m.group(1) : "";
        } catch (IOException e) {
            return "";
        }
    }

    static Path testConfig() {
        return Path.of(arg.get("testClasses"), "com/android/tools/test_config.properties");
    }

    static void writeTestConfig(String appPackage) throws IOException {
        Files.createDirectories(testConfig().getParent());
        // The trailing empty element gives the file a final newline.
        Files.writeString(testConfig(), String.join("\n",
                "android_merged_manifest=" + work.resolve("AndroidManifest.xml").toAbsolutePath(),
                "android_resource_apk=" + Path.of(arg.get("apk")).toAbsolutePath(),
                "android_merged_assets=" + Path.of(arg.get("assets")).toAbsolutePath(),
                "android_custom_package=" + appPackage, ""));
    }

    // ---- files and processes ----

    /** Unzips a stream into dir; with a list, only files (no manifests, module-info) and records each. */
    static void unzip(InputStream in, Path dir, List<String> record) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Entries whose normalized path would land outside dir, such as "../x", are
                // skipped, as are directory entries.
                Path f = dir.resolve(name).normalize();
                if (e.isDirectory() || !f.startsWith(dir) || record != null
                        && (name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class"))) continue;
                Files.createDirectories(f.getParent());
                // REPLACE_EXISTING lets a later jar overwrite a class file of the same name.
                Files.copy(zip, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                if (record != null) record.add(f.toString());
            }
        }
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            // Sorting gives a stable order for the stamp digest, aapt's -S arguments and generated
            // R files; an empty suffix matches every file.
            return s.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : list(from, "")) {
            Path t = to.resolve(from.relativize(f));
            Files.createDirectories(t.getParent());
            // Copying without replace fails on an existing file, which is why main deletes app-res
            // first.
            Files.copy(f, t);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is empty when
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static String read(Path f) throws IOException {
        return Files.exists(f) ? Files.readString(f) : null;
    }

    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so a full pipe cannot stall the child; stderr
        // is merged into it.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
        }
        return out;
    }

    static void log(String s) {
        System.out.println("[AarHelper] " + s);
    }
}
