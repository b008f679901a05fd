package com.fennerix.updater;

/**
 * The architecture of the Java installation: which operating system and bitness.
 */
public enum Architecture {
    win32,
    win64,
    linux32,
    linux64,
    macosx;

    /**
     * Filled on the first call to running() and returned by every later call, so the system
     * properties are read only once.
     */
    private static Architecture cached = null;

    /**
     * @return the architecture of the running JVM.
     */
    public static Architecture running() {
        if (cached != null) {
            return cached;
        }

        String a = System.getProperty("os.arch");
        if (a == null) {
            throw new IllegalArgumentException("Missing 'os.arch' property");
        }
        a = a.toLowerCase();
        String bits = "";
        // Only the digits in os.arch decide the bitness: "amd64" gives 64, and the 32-bit x86
        // names ("x86", "i386" to "i686") give 32, while any other value throws.
        if (a.contains("32")) {
            bits = "32";
        }
        else if (a.contains("64")) {
            bits = "64";
        }
        else if (a.contains("86")) {
            bits = "32";
        }
        else {
            throw new IllegalArgumentException("Unhandled 'os.arch': " + a);
        }

        a = System.getProperty("os.name");
        if (a == null) {
            throw new IllegalArgumentException("Missing 'os.name' property");
        }
        a = a.toLowerCase();
        String type;
        if (a.contains("windows")) {
            type = "win" + bits;
        }
        else if (a.contains("linux")) {
            type = "linux" + bits;
        }
        else if (a.contains("macosx") || a.contains("mac os x")) {
            // macOS has no bitness variant
            type = "macosx";
        }
        else {
            throw new IllegalArgumentException("Unhandled 'os.name': " + a);
        }

        // The built name always matches one of the constants above, so valueOf does not throw
        // here.
        cached = valueOf(type);
        return cached;
    }
}
