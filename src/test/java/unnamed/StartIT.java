/*
 * Starts the built MIDlet suite in a separate JVM running MicroEmulator's Headless launcher and
 * returns what it prints. suite copies the jar entry by entry and swaps in a given code0, so
 * callers such as PlatformIT can run their own bytes. run points the user home at target/it-home,
 * reads stdout and stderr merged until a line with the marker appears or 30 seconds pass, and
 * always kills the process afterwards.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * Runs the built MIDlet suite in MicroEmulator's Headless launcher, as the README starts it.
 */
public class StartIT {

    /**
     * PlatformIT clears the record files under this directory's .microemulator folder, so runs
     * depend on this path staying shared.
     */
    static final File HOME = new File("target/it-home");

    /**
     * The suite with code0 replaced, when code0 is given.
     */
    static File suite(byte[] code0) throws Exception {
        File built = new File("target/dotama.jar");
        if (code0 == null) {
            return built;
        }
        File jar = new File("target/it.jar");
        try (JarInputStream in = new JarInputStream(new FileInputStream(built));
                JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), in.getManifest())) {
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
                // Each entry is rebuilt from its name alone, so its size and checksum are worked
                // out again from the bytes written.
                out.putNextEntry(new JarEntry(entry.getName()));
                if (entry.getName().equals("code0")) {
                    out.write(code0);
                } else {
                    for (int b; (b = in.read()) != -1;) {
                        out.write(b);
                    }
                }
            }
        }
        return jar;
    }

    /**
     * What the suite printed until a line containing until (or 30 seconds), with records kept in
     * files under target/it-home when rms is "file".
     */
    static String run(File suite, String rms, String until) throws Exception {
        // This file must exist before the launch; its trimmed text is the whole classpath of the
        // host.
        String classpath = new String(Files.readAllBytes(new File("target/host.classpath").toPath())).trim();
        Process process = new ProcessBuilder("java", "-Duser.home=" + HOME.getAbsolutePath(), "-cp", classpath,
                "org.microemu.app.Headless", "--rms", rms, suite.getPath()).redirectErrorStream(true).start();
        StringBuilder printed = new StringBuilder();
        long end = System.currentTimeMillis() + 30000;
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // The deadline is checked only between lines, so a readLine that blocks can wait past
            // 30 seconds until the process prints or exits.
            for (String line; System.currentTimeMillis() < end && (line = lines.readLine()) != null;) {
                printed.append(line).append('\n');
                if (line.contains(until)) {
                    break;
                }
            }
        } finally {
            // This runs in finally, even after the marker is found, so the emulator never outlives
            // the test.
            process.destroyForcibly().waitFor();
        }
        return printed.toString();
    }

    @Test
    public void exampleStartsAndPrints() throws Exception {
        // With "memory" the records are not written under HOME, so this run leaves no files behind
        // for PlatformIT.
        String printed = run(suite(null), "memory", "Dotama");
        assertTrue(printed, printed.contains("Running "));
        assertTrue(printed, printed.contains("Dotama"));
    }
}
