/*
 * Detects the runtime environment (OS, JVM vendor, Android, jar or class files) from system
 * properties and uses it to load the native core library once, when the class is first
 * initialized. On Android or from plain class files the library is loaded by name from the library
 * path. From an archive it is first copied to a folder in the user's home under a name derived from its MD5, so
 * differing builds never share one file. The same detection picks the platform provider class
 * name, from which the provider and then the platform are created lazily and cached.
 */
package nl.zendefen.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.io.streams.output.HashStream;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.IPlatformProvider;
import nl.zendefen.core.utils.Hex;

public class API {
    /** Name of the platform provider for Android platforms.*/
    public static final String PLATFORM_PROVIDER_ANDROID = "nl.zendefen.android.platform.AndroidPlatformProvider";
    /** Name of the platform provider for Windows desktop platforms. */
    public static final String PLATFORM_PROVIDER_WINDOWS = "nl.zendefen.windows.platform.WindowsPlatformProvider";
    /** Name of the platform provider for Linux desktop platforms. */
    public static final String PLATFORM_PROVIDER_LINUX = "nl.zendefen.linux.platform.LinuxPlatformProvider";

    /** Simple name of the native smdjavacore lib for extraction from jars and other archives. Should not include platform prefixes or suffixes such as lib and .so */
    public static final String NATIVE_LIB_NAME_BASE = "SmdJavaCoreJni";

    // The platform provider and platform are loaded lazily
    private static IPlatformProvider provider = null;
    /**
     * Set on the first getPlatform call; the provider is resolved first and both are then reused
     * for the life of the class.
     */
    private static IPlatform platform = null;
    /**
     * Guards the lazy set-up of provider and platform apart from the class lock that initialize
     * holds, so a first getPlatform waiting on Logger's set-up can't block Logger's initialize call.
     */
    private static final Object platformLock = new Object();

    /**
     * Set only after a load path finished without throwing, so later initialize calls return at
     * once.
     */
    private static boolean initialized = false;
    /**
     * The synchronized lock does not block a reentrant call from the same thread, so this flag
     * makes such a nested initialize return instead of loading the library a second time.
     */
    private static boolean initializing = false;

    /**
     * These native methods bind only after the library is loaded, which the static block below
     * ensures before any of them can be called.
     */
    public static native String getNativeVersion();
    public static native String getNativeBuildDate();
    public static native String getNativeBuildInfo();

    static {
        try {
            // Running initialize at class load means every native method of this class is bound
            // before any caller can reach it.
            initialize();
        } catch (Throwable e) {
            System.err.println("Got fatal exception while initializing SmdJavaCore JNI part! " + e.toString());
            // Throwing from the static initializer makes class initialization fail, so any later
            // use of API fails as well rather than running without the native library.
            throw new RuntimeException(e);
        }
    }

    public static String getOSName() { return System.getProperty("os.name"); }
    /**
     * Calls into native code; Locale.ENGLISH keeps the lower-casing independent of the default
     * locale.
     */
    public static boolean nativeLandIsDebugBuild() { return getNativeBuildInfo().toLowerCase(Locale.ENGLISH).contains("debug"); }

    public static boolean runningOnWindows() { return getOSName().toLowerCase().contains("windows"); }
    public static boolean runningOnLinux() { return getOSName().toLowerCase().contains("linux"); }

    public static String getJavaVersion() { return System.getProperty("java.version"); }
    public static String getJavaRuntimeVersion() { return System.getProperty("java.runtime.version"); }
    public static String getJVMName() { return System.getProperty("java.vm.name"); }
    public static String getJVMVendor() { return System.getProperty("java.vm.vendor"); }
    public static String getJavaVendor() { return System.getProperty("java.vendor"); }

    public static String getTempFilesPath() {return System.getProperty("java.io.tmpdir"); }
    public static String getJavaVendorUrl() { return System.getProperty("java.vendor.url"); }

    public static String getJavaHomePath() { return System.getProperty("java.home"); }

    public static String getUserFolder() { return System.getProperty("user.home"); }

    /**
     * Newline-separated summary printed during initialize; a missing property shows up as "null"
     * through string concatenation.
     */
    public static String getJavaVersionReport() {
        String report = "Java " + getJavaVersion();
        report += "\nRuntime " + getJavaRuntimeVersion();
        report += "\nJava vendor: " + getJavaVendor();
        report += "\nJava vendor url: " + getJavaVendorUrl();
        report += "\nJVM " + getJVMName();
        report += "\nJVM vendor: " + getJVMVendor();
        return report;
    }

    public static boolean runningOnAndroid() {
        // Android is detected by any of the vendor properties mentioning it
        final String javaVendorUrl = System.getProperty("java.vendor.url");
        final String jvmVendor = System.getProperty("java.vm.vendor");
        final String javaVendor = System.getProperty("java.vendor");
        return javaVendorUrl.toLowerCase().contains("android") ||
                jvmVendor.toLowerCase().contains("android") ||
                javaVendor.toLowerCase().contains("android");
    }

    /**
     * Every OS that is not Windows gets Unix-style library naming.
     */
    public static String getPlatformLibrarySuffix() {
        if (runningOnWindows()) return ".dll";
        return ".so";
    }

    public static String getPlatformLibraryPrefix() {
        if (runningOnWindows()) return "";
        return "lib";
    }

    /**
     * For example, "SmdJavaCoreJni" becomes "libSmdJavaCoreJni.so" on Linux and
     * "SmdJavaCoreJni.dll" on Windows.
     */
    private static String getNativeLibraryName(String baseName) {
        return getPlatformLibraryPrefix() + baseName + getPlatformLibrarySuffix();
    }

    private static String getNativeCoreLibraryName() {
        return getNativeLibraryName(NATIVE_LIB_NAME_BASE);
    }

    /**
     * Resolves to <user.home>/.ZendeFen/lib; a false mkdirs is accepted when the folder exists
     * anyway, such as when another process created it in between.
     */
    private static File getDLLExtractionFolder() throws IOException {
        File result = new File(new File(getUserFolder()), ".ZendeFen/lib");
        if (!result.exists()) {
            if (!result.mkdirs() && !result.exists()) throw new IOException("Failed to create dll extraction directory " + result);
        }
        return result;
    }

    /** On Android the application is considered to be running from an APK */
    public static boolean runningFromApk() {
        return runningOnAndroid();
    }

    public static boolean runningFromJar() {
        // we are running from a jar if our own class resource is referenced through the jar protocol
        final URL selfRes = API.class.getResource("API.class");
        // The class's own resource URL uses the jar protocol when loaded from a jar, and the file
        // protocol when loaded from a class-file directory.
        return selfRes != null && selfRes.getProtocol().equals("jar");
    }

    public static boolean runningFromCompiledClassFile() {
        final URL selfRes = API.class.getResource("API.class");
        return selfRes != null && selfRes.getProtocol().equals("file");
    }

    public static boolean runningFromArchive() {
        // Anything not loaded from a file URL counts as an archive, including a null resource URL
        // or any other protocol.
        return !runningFromCompiledClassFile();
    }

    private static void copyFromArchive(String path, OutputStream destination) throws IOException {
        // The leading "/" in the paths passed here resolves the resource from the classpath root;
        // only the source stream is closed here and the caller owns the destination.
        try (final InputStream sourceStream = API.class.getResourceAsStream(path)) {
            if (sourceStream == null) throw new FileNotFoundException("Could not open archive resource " + path);
            Utils.copyStream(sourceStream, destination);
        }
    }

    /** Extracts the dll from the jar or apk in which the class has been deployed and then returns
     * a file pointing to it in the extraction folder */
    private static File extractDLL(String nativeDLLSimpleName) throws IOException {
        // For example "/lib/libSmdJavaCoreJni.so" on Linux.
        final String dllPathInArchive = "/lib/" + getNativeLibraryName(nativeDLLSimpleName);
        System.out.println("Attempting extraction of dll " + dllPathInArchive);
        // The resource check basically ensures that we have a valid archive deployment, either apk or jar
        if (API.class.getResource(dllPathInArchive) == null)
            throw new IllegalArgumentException("Could not locate dll " + nativeDLLSimpleName + " in archive! Please " +
                    "verify it is bundled with the java application and that you are running from a .jar or .apk");

        final String sourceHash;
        System.out.println("Calculating hash of " + dllPathInArchive);
        // First pass streams the whole bundled library into an MD5 sink to obtain the expected
        // hash; the sink is closed before its hash is read.
        try (final HashStream hasher = HashStream.createMD5()) {
            copyFromArchive(dllPathInArchive, hasher);
            hasher.close();
            sourceHash = Hex.bytesToHex(hasher.getHash());
        } catch (Exception e) {
            System.out.println("Failed to calculate hash for " + dllPathInArchive + "! " + e);
            throw new RuntimeException(e);
        }
        // With a hex digest h the file becomes "lib<h>.so" or "<h>.dll", so a changed library
        // lands in a new file instead of overwriting one another process may still have loaded.
        final String dllName = getNativeLibraryName(sourceHash);
        // important to have the hash in the dll name so that we load the appropriate version even if it did not previously exist
        final File dllPath = new File(getDLLExtractionFolder(), dllName);
        System.out.println("Ensuring existence of " + dllPath);
        // A file with this name may already exist from an earlier run; it is rehashed, a match is
        // returned without writing, and a mismatch or read failure falls through to overwriting.
        if (dllPath.exists()) {
            System.out.println("DLL " + dllPath + " already exists. Verifying existing hash as it may not be possible to overwrite it");
            // If the file already exists we anticipate that it either exactly matches ("hash" matches) the intended version, or is somehow incompatible
            // In the latter case we try to overwrite it
            try (final HashStream hasher = HashStream.createMD5()) {
                try (final InputStream existingDLL = new FileInputStream(dllPath)) {
                    Utils.copyStream(existingDLL, hasher);
                }
                hasher.close();
                final String targetDLLHash = Hex.bytesToHex(hasher.getHash());
                if (sourceHash.equals(targetDLLHash)) {
                    System.out.println("Existing dll " + dllPath + " matches the hash that we expect! Using existing dll without extraction");
                    return dllPath;
                }
            } catch (Exception e) {
                System.out.println("Got exception while verifying integrity of existing DLL " + dllPath);
                System.out.println(e.toString());
                System.out.println("We will attempt to overwrite the file");
            }
        }
        // Copy contents to destination folder
        try (final FileOutputStream output = new FileOutputStream(dllPath)) {
            copyFromArchive(dllPathInArchive, output);
        } catch (Exception e) {
            System.out.println("Failed to extract dll to " + dllPath + "! " + e);
            throw new RuntimeException(e);
        }
        return dllPath;
    }

    /**
     * Chooses among three load paths: Android and plain class files load by name via
     * System.loadLibrary, while archives extract the library and load it by file path with
     * System.load.
     */
    public synchronized static void initialize() throws IOException {
        if (initialized || initializing) return;
        initializing = true;
        final String javaReport = getJavaVersionReport();
        System.out.println("Please report the following information along with any other relevant details if this software fails to launch");
        System.out.println(javaReport);
        // Android is checked first, so an APK never reaches the archive extraction path.
        if (runningOnAndroid()) {
            // Simply load properly for Android
            System.loadLibrary(NATIVE_LIB_NAME_BASE);
            initialized = true;
            initializing = false;
            return;
        }
        if (!runningFromArchive()) {
            // Running from plain class files, so we can continue normal loading of native libs
            System.loadLibrary(NATIVE_LIB_NAME_BASE);
            initialized = true;
            initializing = false;
            return;
        }
        // Running from an archive: extract the native library first
        final File dllFile = extractDLL(NATIVE_LIB_NAME_BASE);
        System.out.println("Loading " + NATIVE_LIB_NAME_BASE + " lib from " + dllFile);
        System.load(dllFile.getPath());
        initialized = true;
        initializing = false;
    }

    /** Looks up an executable by name in the system search PATH.
     * If the name has no extension, all extensions listed in PATHEXT are taken into account.
     * The full resolved path to the executable is returned if found, otherwise returns null.*/
    public static String lookupPath(String exeName) {
        // The name is used as a file name inside each PATH directory, hence the rejection of empty
        // names and names containing "/".
        if (exeName == null || exeName.isEmpty()) throw new IllegalArgumentException("Cannot perform PATH lookup for empty exe");
        if (exeName.contains("/")) throw new IllegalArgumentException("Name of executable may not contain /");
        String[] possibleNames = {exeName};
        // No extension given: also try every extension listed in PATHEXT
        if (!exeName.contains(".")) {
            final String possibleExtensions = System.getenv("PATHEXT");
            if (possibleExtensions != null) {
                String[] extensions = possibleExtensions.split(File.pathSeparator);
                possibleNames = new String[1 + extensions.length];
                possibleNames[0] = exeName;
                for (int i = 1; i <= extensions.length; i++) {
                    possibleNames[i] = exeName + extensions[i - 1];
                }
            }
        }
        final String searchDirs = System.getenv("PATH");
        // Directories are scanned in PATH order and, within each, the bare name before the
        // extensions; the first candidate that exists wins, with no check that it is executable.
        for (String searchDir : searchDirs.split(File.pathSeparator)) {
            for (String possibleName : possibleNames) {
                final String searchPath = searchDir + "/" + possibleName;
                final File possibleExe = new File(searchPath);
                if (possibleExe.exists()) return searchPath;
            }
        }
        // Logging the miss goes through Logger, which itself depends on API initialization already
        // done by this class.
        Logger.warning("PathSearch", "Cannot find executable " + exeName + " in PATH!");
        return null;
    }

    /** Finds the java executable by looking: first in java_home, then via system PATH lookup. */
    public static String findJavaBinary() {
        // The java home property is supposed to be the distribution dir containing bin
        final String javaHome = getJavaHomePath();
        if (javaHome != null && !javaHome.isEmpty()) {
            File javaHomeFile = new File(javaHome);
            // Builds <java.home>/bin/java, or bin/java.exe on Windows, one path segment per
            // iteration.
            for (String subdir : new String[]{"bin", runningOnWindows() ? "java.exe" : "java"}) {
                javaHomeFile = new File(javaHomeFile, subdir);
            }
            if (javaHomeFile.exists()) return javaHomeFile.getPath();
        }
        // Fall back to searching the PATH
        return lookupPath("java");
    }

    private static String getPlatformProviderPath() {
        // Android is tested before Linux because Android reports a Linux os.name; null is returned
        // for any other OS.
        if (runningOnAndroid()) return PLATFORM_PROVIDER_ANDROID;
        if (runningOnWindows()) return PLATFORM_PROVIDER_WINDOWS;
        if (runningOnLinux()) return PLATFORM_PROVIDER_LINUX;
        return null;
    }

    private static IPlatformProvider getPlatformProvider() {
        if (provider == null) {
            // The provider is looked up by class name once and cached for later calls.
            provider = IPlatformProvider.getByPath(getPlatformProviderPath());
        }
        return provider;
    }

    public static IPlatform getPlatform() {
        synchronized (platformLock) {
            if (platform == null) {
                platform = getPlatformProvider().getPlatform();
            }
            return platform;
        }
    }

}
