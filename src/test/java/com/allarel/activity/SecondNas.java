package com.allarel.activity;

import com.allarel.StandIns;

import org.json.JSONObject;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Test helper: a NAS stand-in of the test's own (stubs/nas/nas_standin.py with its own state folder, on a
 * loopback address of its own), for jobs whose effects must not reach the shared NAS: disk copies, a disk
 * less, a firmware upgrade. It answers HTTP on host:80, and MQTT for its own sysId on the shared broker.
 */
final class SecondNas implements AutoCloseable {
    final String host = "127.0.0." + (2 + (int) (System.nanoTime() % 250));
    final File root;
    private final Process process;

    SecondNas(String copyBytesPerSecond, String... disks) throws Exception {
        root = Files.createTempDirectory("second-nas").toFile();
        for (String disk : disks) {
            new File(root, "disks/" + disk).mkdirs();
        }
        int discoverPort;
        try (DatagramSocket free = new DatagramSocket(0)) {
            discoverPort = free.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/nas/nas_standin.py", "--root", root.getPath(),
                "--port", "80", "--discover-port", String.valueOf(discoverPort)).redirectErrorStream(true)
                .redirectOutput(new File(root, "log.txt"));
        Map<String, String> env = pb.environment();
        env.remove("NAS_SMB_CONF");
        env.remove("NAS_ADMIN_PASSWORD");
        env.put("NAS_BIND", host);
        env.put("NAS_HOST", host);
        env.put("NAS_COPY_BPS", copyBytesPerSecond);
        env.put("NAS_UPGRADE_SECONDS", "1");
        process = pb.start();
        StandIns.idleUntil("second NAS at " + host, () -> {
            try {
                NasAdmin.rpc(host, "router_version", new JSONObject().put("action", 1));
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    JSONObject state() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(root, "state.json").toPath()), StandardCharsets.UTF_8));
    }

    File disk(String name) {
        return new File(root, "disks/" + name);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        try (Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
