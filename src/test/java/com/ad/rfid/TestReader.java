/*
 * Reader for tests: tcp and serial each set up a link and start a daemon thread that runs serve on
 * it. serve reads whole request frames by their length byte and logs each in mRequests. Unless
 * mSilent is set, it writes one CC reply, built by a PassiveRcp used only as a frame builder.
 * Tests read mRequests and flip mSilent from their own thread, hence the copy-on-write list and
 * the volatile flag. close ends the serving thread by closing its streams.
 */
package com.ad.rfid;

import com.ad.comm.StatusEventArg;
import com.ad.rfid.passive.PassiveRcp;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A reader that answers inside the test, over TCP or a socat pseudo-terminal pair. It records each
 * request frame and answers from the address it was sent to: the information text for a query of
 * 82, else the status 00.
 */
class TestReader implements Closeable
{
    static final String INFO = "超高频读写器 UHF READERTMV3.01     00258";

    final List<byte[]> mRequests = new CopyOnWriteArrayList<>();
    volatile boolean mSilent = false;
    String mHostPort;
    ServerSocket mServer;
    private volatile Socket mSocket;
    private Process mSocat;

    interface Link { void open() throws IOException; }

    static TestReader tcp() throws IOException
    {
        TestReader reader = new TestReader();
        // Port 0 picks a free loopback port, which tests read back from mServer; only the one
        // accepted connection is served.
        reader.mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        reader.start(() -> {
            reader.mSocket = reader.mServer.accept();
            reader.serve(reader.mSocket.getInputStream(), reader.mSocket.getOutputStream());
        });
        return reader;
    }

    static TestReader serial(Path dir) throws Exception
    {
        TestReader reader = new TestReader();
        Path far = dir.resolve("reader");
        Path host = dir.resolve("host");
        reader.mHostPort = host.toString();
        // socat joins two pseudo-terminals and links them at far and host; rcp opens host while
        // serve reads and writes far.
        reader.mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + far, "pty,raw,echo=0,link=" + host)
                .inheritIO().start();
        // Waits up to 100 × 50 ms = 5 s for both links to appear; if they don't, the file opens in
        // the serving thread fail.
        for (int i = 0; i < 100 && !(Files.exists(far) && Files.exists(host)); i++) Thread.sleep(50);
        reader.start(() -> reader.serve(new FileInputStream(far.toFile()), new FileOutputStream(far.toFile())));
        return reader;
    }

    private void start(Link link)
    {
        Thread thread = new Thread(() -> {
            try {
                // An IOException, such as the EOF readFully throws when the link closes, ends the
                // thread without a trace.
                link.open();
            } catch (IOException e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream in, OutputStream out) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        PassiveRcp builder = new PassiveRcp();
        while (true) {
            byte[] frame = new byte[6];
            data.readFully(frame);
            // Grows the 6-byte header to 7 + length, e.g. SetConfig with length 03 becomes 10
            // bytes, then reads payload and checksum into it.
            frame = Arrays.copyOf(frame, 7 + (frame[5] & 0xFF));
            data.readFully(frame, 6, frame.length - 6);
            // Logged before replying, so a command that returns after its answer finds its request
            // here.
            mRequests.add(frame);
            if (mSilent) continue;
            // Address bytes come low then high: 02 01 gives 258.
            int address = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
            // A query (32) is answered with type 32, a set (31) with 00, anything else with 01.
            byte type = frame[4] == 0x32 ? 0x32 : frame[4] == 0x31 ? (byte) 0x00 : (byte) 0x01;
            byte[] payload = frame[3] == (byte) 0x82 && frame[4] == 0x32 ? INFO.getBytes("GBK") : new byte[] {0};
            // The reply echoes the request's address, so it matches whatever address rcp used.
            out.write(builder.buildCmdPacketByte((byte) 0xCC, address, type, frame[3], payload));
            out.flush();
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closing the sockets makes the blocked read throw, which ends serve.
        if (mServer != null) mServer.close();
        if (mSocket != null) mSocket.close();
        if (mSocat != null) mSocat.destroy();
    }

    static String hex(byte[] data)
    {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02X", b));
        return s.toString();
    }

    /** A listener that keeps what it gets. */
    static class Recorder implements OnProtocolListener
    {
        /**
         * Copy-on-write lists, since callbacks arrive on a link's reading thread while tests read
         * from their own.
         */
        final List<StatusEventArg> mStatuses = new CopyOnWriteArrayList<>();
        final List<ProtocolEventArg> mReplies = new CopyOnWriteArrayList<>();

        @Override
        public void onStatus(Object obj, StatusEventArg event) {
            mStatuses.add(event);
        }

        @Override
        public void onReceived(Object obj, ProtocolEventArg event) {
            mReplies.add(event);
        }
    }
}
