package com.talrotec.android.subloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * The Samba server of the network share tests: samba/start.sh starts it once for the test run, on
 * a free port of 127.0.0.1, and it stops with the run.
 */
final class SambaShare {

    private static File folder;
    private static int port;

    /** The share's host as the app's settings take it. */
    static synchronized String host() throws Exception {
        if (folder == null) {
            File dir = new File("target/samba").getAbsoluteFile();
            FileUtils.deleteDirectory(dir);
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process start = new ProcessBuilder("bash", "samba/start.sh", dir.getPath(), String.valueOf(port))
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String pid = new BufferedReader(new InputStreamReader(start.getInputStream())).readLine();
            if (start.waitFor() != 0) {
                throw new IllegalStateException("samba/start.sh failed");
            }
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("kill", pid).start().waitFor();
                } catch (Exception ignored) {
                    // the run ends anyway
                }
            }));
            folder = new File(dir, "videos");
        }
        return "127.0.0.1:" + port;
    }

    /** Empties the share "videos". */
    static void clear() throws Exception {
        host();
        FileUtils.cleanDirectory(folder);
    }

    /** Writes a file into the share, its folders open to the guest's writes. */
    static File write(String path, byte[] content) throws Exception {
        host();
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        for (File dir = file.getParentFile(); !dir.equals(folder); dir = dir.getParentFile()) {
            dir.setWritable(true, false);
        }
        Files.write(file.toPath(), content);
        return file;
    }
}
