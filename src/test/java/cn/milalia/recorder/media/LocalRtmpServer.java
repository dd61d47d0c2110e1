/*
 * Runs a private nginx process on a free local port for RTMP tests and reads the FLV files it
 * records. start fills the placeholders of the nginx-rtmp.conf resource with the port and a fresh
 * temporary folder, launches nginx there and returns once the port accepts a connection. url and
 * recording name a stream's publish address and its recorded file in that folder. stop ends the
 * process and deletes the folder, so recordings must be read first; readFlvTags parses them into
 * Tag values.
 */
package cn.milalia.recorder.media;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a local nginx with the RTMP module (Debian's libnginx-mod-rtmp) that records every
 * stream published to rtmp://127.0.0.1:PORT/live/NAME into rec/NAME.flv, plus a small FLV reader.
 */
public final class LocalRtmpServer {

    /**
     * The temporary folder holding the config, the logs and the rec folder of recordings; stop
     * deletes it.
     */
    private final File prefix;
    private final int port;
    private final Process process;

    private LocalRtmpServer(File prefix, int port, Process process) {
        this.prefix = prefix;
        this.port = port;
        this.process = process;
    }

    public static LocalRtmpServer start() throws IOException, InterruptedException {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        File prefix = Files.createTempDirectory("nginx-rtmp").toFile();
        // The rec folder is made before nginx starts, for the recordings it writes there.
        new File(prefix, "rec").mkdirs();
        String conf;
        try (InputStream in = LocalRtmpServer.class.getResourceAsStream("/nginx-rtmp.conf")) {
            conf = new String(readAll(in), StandardCharsets.UTF_8);
        }
        // The resource holds @@PORT@@ and @@PREFIX@@ placeholders, which are filled in here.
        conf = conf.replace("@@PORT@@", Integer.toString(port))
                .replace("@@PREFIX@@", prefix.getAbsolutePath());
        File confFile = new File(prefix, "nginx.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        // -p sets the prefix folder, -e the error log and -c the config. Console output goes to
        // stdout.log so that log() can read it.
        Process p = new ProcessBuilder("/usr/sbin/nginx", "-p", prefix.getAbsolutePath() + "/",
                "-e", new File(prefix, "error.log").getAbsolutePath(), "-c", confFile.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectOutput(new File(prefix, "stdout.log"))
                .start();
        LocalRtmpServer server = new LocalRtmpServer(prefix, port, p);
        // Tries to connect every 50 ms, with a 500 ms timeout per attempt, for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return server;
            } catch (IOException e) {
                // If nginx has exited or the deadline has passed, the logs are read before stop
                // deletes them, and they go into the exception message.
                if (!p.isAlive() || System.currentTimeMillis() > deadline) {
                    String log = server.log();
                    server.stop();
                    throw new IOException("nginx did not start: " + log, e);
                }
                Thread.sleep(50);
            }
        }
    }

    public String url(String name) {
        return "rtmp://127.0.0.1:" + port + "/live/" + name;
    }

    public File recording(String name) {
        return new File(prefix, "rec/" + name + ".flv");
    }

    /** nginx's error log and console output, for failure messages. */
    public String log() {
        StringBuilder sb = new StringBuilder();
        // A missing log file is skipped, so this still works when nginx wrote only one of the
        // logs, or none.
        for (String f : new String[] {"stdout.log", "error.log"}) {
            try {
                sb.append(new String(Files.readAllBytes(new File(prefix, f).toPath()), StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
        return sb.toString();
    }

    /** Stops nginx and deletes its folder, recordings included: read them before. */
    public void stop() throws InterruptedException {
        // destroy asks the process to end; it is killed forcibly only if it has not ended within 5
        // seconds.
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor(5, TimeUnit.SECONDS);
        }
        delete(prefix);
    }

    /**
     * Deletes depth first, since a folder can be deleted only once it is empty. listFiles gives
     * null for a plain file, and failed deletes are ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** One FLV tag: type (8 audio, 9 video, 18 script), timestamp in ms, body size, first two body bytes. */
    public static final class Tag {
        public final int type;
        public final int time;
        public final int size;
        /**
         * b0 and b1 are -1 when the body is shorter than two bytes.
         */
        public final int b0;
        public final int b1;

        Tag(int type, int time, int size, int b0, int b1) {
            this.type = type;
            this.time = time;
            this.size = size;
            this.b0 = b0;
            this.b1 = b1;
        }

        @Override
        public String toString() {
            return String.format("Tag(type=%d, time=%d, size=%d, %02X %02X)", type, time, size, b0, b1);
        }
    }

    /** Reads the tags of an FLV file, stopping quietly at a truncated last tag. */
    public static List<Tag> readFlvTags(File flv) throws IOException {
        List<Tag> tags = new ArrayList<Tag>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(flv))) {
            byte[] sig = new byte[3];
            in.readFully(sig);
            if (sig[0] != 'F' || sig[1] != 'L' || sig[2] != 'V') {
                throw new IOException("not an FLV file: " + flv);
            }
            in.readUnsignedByte();                       // version
            in.readUnsignedByte();                       // audio/video flags
            // The header size field counts the 9 bytes already read, so the usual value of 9 skips
            // only the 4-byte PreviousTagSize0.
            in.skipBytes(in.readInt() - 9 + 4);          // rest of header, PreviousTagSize0
            while (true) {
                int type;
                try {
                    // A clean end of file before a new tag ends the list.
                    type = in.readUnsignedByte();
                } catch (EOFException e) {
                    break;
                }
                // The rest of the 11-byte tag header: a 3-byte data size, a 3-byte timestamp, 1
                // extended timestamp byte and a 3-byte stream id.
                byte[] head = new byte[10];
                byte[] body;
                try {
                    in.readFully(head);
                    int size = u24(head, 0);
                    body = new byte[size];
                    in.readFully(body);
                    in.readInt();                        // PreviousTagSize
                } catch (EOFException e) {
                    break;
                }
                // The extended byte holds the top 8 bits of the timestamp: bytes 00 01 F4 with
                // extension 01 give 500 + 16777216.
                int time = u24(head, 3) | (head[6] & 0xFF) << 24;
                // The & 0x1F drops the flag bits that FLV keeps above the tag type.
                tags.add(new Tag(type & 0x1F, time, body.length,
                        body.length > 0 ? body[0] & 0xFF : -1, body.length > 1 ? body[1] & 0xFF : -1));
            }
        }
        return tags;
    }

    /**
     * Reads a big-endian 24-bit value: bytes 00 00 04 give 4.
     */
    private static int u24(byte[] b, int off) {
        return (b[off] & 0xFF) << 16 | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("nginx-rtmp.conf not on the test classpath");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
