package com.fennerix.updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

/**
 * A Java installation on disk.
 */
public class JavaInstallation extends JavaIdentifier {
    /**
     * Used for both the verify file and the release file.
     */
    private static final Charset VERIFY_PROPS_CHARSET = Charset.forName("UTF-8");

    private final Path dir;

    public enum VerifyResult {
        OK,
        EXECUTABLE_MISSING,
        NOT_EXECUTABLE,
        FAILED_EXECUTE,
        INVALID_OUTPUT,
        VERSION_MISMATCH,
        OTHER,
    }

    /**
     * The JavaIdentifier should be gained from inspecting the Java installation on disk (or
     * reliable meta-data such as an indexed filename that was created from a JavaIdentifier).
     */
    public JavaInstallation(Path installationDir, JavaIdentifier id) {
        // The directory is not part of the identifier. Only this class's equals and hashCode take
        // it into account.
        super(id.type(), id.architecture(), id.version());
        this.dir = installationDir;
    }

    /**
     * @return the installation directory of the Java distribution.
     */
    public Path directory() {
        return dir;
    }

    /**
     * @return the file path to the Java executable file.
     */
    public Path execFile() {
        // The name follows this installation's architecture, not the running JVM's. Windows gets
        // "javaw.exe", all others get "java".
        return dir.resolve("bin").resolve(execName(this.architecture()));
    }

    /**
     * @return the result of verifying the Java installation, or null if it has not been verified
     *         yet or the result couldn't be parsed.
     */
    public VerifyResult getVerifyResult() {
        // The verify file is read again on every call, so the result always reflects the last
        // write, even one made by another instance.
        Properties p = readVerifyProps();
        if (p == null) {
            return null;
        }

        String s = p.getProperty("result");
        if (s == null) {
            return null;
        }
        try {
            // A stored name that is not one of the constants is reported as null, the same as "not
            // verified".
            return VerifyResult.valueOf(s);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the error of verifying the Java installation, or null if it has not been verified
     *         yet or no error was stored.
     */
    public String getVerifyError() {
        Properties p = readVerifyProps();
        if (p == null) {
            return null;
        }

        return p.getProperty("error");
    }

    /**
     * Saves the verification result and optional error message to the verify file.
     */
    public void setVerifyResult(VerifyResult result, String errorMsg) throws IOException {
        // Replaces the whole file. Passing a null errorMsg drops any earlier error. The result
        // must not be null.
        Properties p = new Properties();
        p.put("result", result.toString());
        if (errorMsg != null) {
            p.put("error", errorMsg);
        }
        writeVerifyProps(p);
    }

    /**
     * @return the release info as a Properties object. Returns null if the file isn't found or does
     *         not parse.
     */
    public Properties readReleaseProps() {
        Path releaseFile = dir.resolve("release");
        if (!Files.isRegularFile(releaseFile)) {
            // Falls back to the parent directory's release file, e.g. when the installation
            // directory is a jre folder inside a JDK. This needs dir to have a parent.
            releaseFile = dir.getParent().resolve("release");
            if (!Files.isRegularFile(releaseFile)) {
                return null;
            }
        }

        Properties p = new Properties();
        try (BufferedReader in = Files.newBufferedReader(releaseFile, VERIFY_PROPS_CHARSET)) {
            p.load(in);
        }
        catch (IOException e) {
            return null;
        }

        return p;
    }

    /**
     * @return a short string of the status of the verification: "NO" if not verified, "OK", or
     *         the result followed by the error message.
     */
    public String getVerifiedString() {
        VerifyResult result = getVerifyResult();
        if (result == null) {
            return "NO";
        }
        if (result != VerifyResult.OK) {
            // If no error was stored this reads, for example, "FAILED_EXECUTE: null".
            return result + ": " + getVerifyError();
        }
        else {
            return result.toString();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds the directory to the identifier hash so that it matches equals below.
        result = prime * result + Objects.hash(dir);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        JavaInstallation other = (JavaInstallation) obj;
        return Objects.equals(dir, other.dir);
    }

    @Override
    public String toString() {
        // Reads the verify file on each call.
        return super.toString() + " (verified: " + getVerifiedString() + ")";
    }

    /**
     * @return a JavaInstallation for the running Java JVM.
     */
    public static JavaInstallation getRunning() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null || javaHome.isEmpty()) {
            return null;
        }

        JavaPackageType packageType;
        String lcName = javaHome.toLowerCase();
        // The package type is guessed only from "jre" appearing in the java.home path. Any other
        // path counts as a jdk.
        if (lcName.contains("jre")) {
            packageType = JavaPackageType.jre;
        }
        else {
            packageType = JavaPackageType.jdk;
        }

        SemVersion v = JavaVersion.getRuntimeVersion().toSemVersion();
        JavaIdentifier id = new JavaIdentifier(packageType, Architecture.running(), v);

        // java.home itself is taken as the installation directory.
        return new JavaInstallation(Paths.get(javaHome), id);
    }

    /**
     * @return the Java executable name of the given architecture.
     */
    public String execName(Architecture arch) {
        // Decides by the given architecture only, not by this installation's.
        switch (arch) {
        case linux32:
        case linux64:
        case macosx:
            return "java";
        case win32:
        case win64:
            return "javaw.exe";
        default:
            throw new IllegalArgumentException("Unhandled architecture: " + arch);
        }

    }

    private Path verifyFile() {
        return dir.resolve("verify");
    }


    private Properties readVerifyProps() {
        // A missing file means "not verified" and makes the getters return null.
        if (!Files.exists(verifyFile())) {
            return null;
        }

        Properties p = new Properties();
        try (BufferedReader in = Files.newBufferedReader(verifyFile(), VERIFY_PROPS_CHARSET)) {
            p.load(in);
        }
        catch (IOException e) {
            return null;
        }

        return p;
    }


    private void writeVerifyProps(Properties p) throws IOException {
        try (BufferedWriter out = Files.newBufferedWriter(verifyFile(), VERIFY_PROPS_CHARSET)) {
            p.store(out, null);
        }
    }
}
