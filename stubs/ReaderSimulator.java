/*
 * Stand-in for the UHF RFID reader device, so that the library can be tried where no reader is
 * attached. It is not part of the library.
 *
 *   java stubs/ReaderSimulator.java <tcp-port | serial-device-path> [address]
 *
 * On a TCP port it listens on 127.0.0.1; given a path it opens that device (a socat
 * pseudo-terminal, say) as a file. For each request frame (7C, address, cmd, type, length,
 * payload, XOR) with a good checksum, for its own address (1 unless given) or FFFF, it prints one
 * line and answers with a CC frame: its own address, the same cmd, reply type 32 for a query, 00
 * for a set and 01 for a command. The payload: for a query of 82 its information text, for
 * another query the payload of the last set with that cmd, for a set or a command the status 00.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ReaderSimulator {
    private final int mAddress;
    private final Map<Byte, byte[]> mSettings = new HashMap<>();

    ReaderSimulator(int address) {
        mAddress = address;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ReaderSimulator.java <tcp-port | serial-device-path> [address]");
            System.exit(2);
        }
        ReaderSimulator reader = new ReaderSimulator(args.length > 1 ? Integer.parseInt(args[1]) : 1);
        if (args[0].matches("\\d+")) {
            try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"))) {
                System.out.println("reader " + reader.mAddress + " listening on 127.0.0.1:" + args[0]);
                while (true) {
                    try (Socket socket = server.accept()) {
                        reader.serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        System.out.println("link closed: " + e);
                    }
                }
            }
        }
        System.out.println("reader " + reader.mAddress + " on " + args[0]);
        reader.serve(new FileInputStream(args[0]), new FileOutputStream(args[0]));
    }

    // Reads request frames until the link ends, and answers each one
    void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int b;
        while ((b = data.read()) >= 0) {
            if (b != 0x7C) continue;
            byte[] head = new byte[6];
            head[0] = 0x7C;
            data.readFully(head, 1, 5);
            byte[] frame = Arrays.copyOf(head, 7 + (head[5] & 0xFF));
            data.readFully(frame, 6, frame.length - 6);
            byte[] reply = answer(frame);
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
        }
    }

    byte[] answer(byte[] frame) {
        int end = frame.length - 1;
        int address = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        if (xor(frame, end) != frame[end] || (address != mAddress && address != 0xFFFF)) return null;
        byte cmd = frame[3];
        byte type = frame[4];
        byte[] payload = Arrays.copyOfRange(frame, 6, end);
        System.out.printf("cmd %02X type %02X payload %s%n", cmd, type, hex(payload));
        byte replyType = 0x01;
        byte[] data = {0};
        if (type == 0x32) {
            replyType = 0x32;
            data = cmd == (byte) 0x82 ? info() : mSettings.getOrDefault(cmd, new byte[0]);
        } else if (type == 0x31) {
            replyType = 0x00;
            mSettings.put(cmd, payload);
        }
        byte[] reply = new byte[7 + data.length];
        reply[0] = (byte) 0xCC;
        reply[1] = (byte) mAddress;
        reply[2] = (byte) (mAddress >> 8);
        reply[3] = cmd;
        reply[4] = replyType;
        reply[5] = (byte) data.length;
        System.arraycopy(data, 0, reply, 6, data.length);
        reply[reply.length - 1] = xor(reply, reply.length - 1);
        return reply;
    }

    // 17 characters of name, type letter, mode letter, 5 of version, 5 spaces, 5 digits of address
    private byte[] info() {
        return String.format("%-17s%s%s%-5s     %05d", "RFID READER STUB", "U", "R", "V2.60", mAddress).getBytes();
    }

    private static byte xor(byte[] data, int length) {
        byte x = 0;
        for (int i = 0; i < length; i++) x ^= data[i];
        return x;
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02X", b));
        return s.toString();
    }
}
