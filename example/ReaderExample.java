/*
 * Parses a link type and two endpoint arguments, connects a PassiveRcp with a listener that prints
 * each status and each reply frame, then issues a fixed series of reader commands and disconnects.
 * The information query runs first, and its fields are printed only when the reader answered. Each
 * later command's boolean result is printed through answered. Replies arrive on the link's reading
 * thread, so their lines can interleave with the main thread's output.
 */
import com.ad.comm.StatusEventArg;
import com.ad.rfid.OnProtocolListener;
import com.ad.rfid.ProtocolEventArg;
import com.ad.rfid.passive.PassiveRcp;
import com.ad.rfid.phychips.PhychipsCommand;

import java.util.Arrays;

/** Connects to a reader, prints every reply and status, runs a few commands and disconnects. */
public class ReaderExample {
    public static void main(String[] args) {
        // link type for ADRcp.connect: serial 0, tcp 1, usb 2
        int type = args.length == 3 ? Arrays.asList("serial", "tcp", "usb").indexOf(args[0]) : -1;
        // When type is negative, the || stops before args[2] is read, so a wrong argument count
        // never indexes past the array; the digit check keeps parseInt below from meeting letters.
        if (type < 0 || !args[2].matches("\\d+")) {
            System.out.println("usage: ReaderExample tcp <host> <port> | serial <port-name> <baud-rate> | usb <port-name> <baud-rate>");
            System.exit(2);
        }
        PassiveRcp rcp = new PassiveRcp();
        // Set before connect, so the status from a failed connect reaches it as well.
        rcp.setOnProtocolListener(new OnProtocolListener() {
            @Override
            public void onStatus(Object obj, StatusEventArg event) {
                System.out.println("status " + event.getCode() + ": " + event.getMessage());
            }

            @Override
            public void onReceived(Object obj, ProtocolEventArg event) {
                StringBuilder hex = new StringBuilder();
                for (byte b : event.getProtocolStandard().Payload) hex.append(String.format("%02X", b));
                // Code is a byte, which %02X prints as two hex digits, e.g. 82 for the information
                // reply.
                System.out.printf("reply cmd %02X payload %s%n", event.getProtocolStandard().Code, hex);
            }
        });
        if (!rcp.connect(args[1], Integer.parseInt(args[2]), type)) {
            System.out.println("could not connect");
            System.exit(1);
        }
        if (PhychipsCommand.GetInformation(rcp)) {
            System.out.println("type " + rcp.getType() + ", mode " + rcp.getMode() + ", version " + rcp.getVersion() + ", address " + rcp.getAddress());
        }
        answered("SetConfig", PhychipsCommand.SetConfig(rcp, new byte[] {1, 2, 3}));
        answered("GetConfig", PhychipsCommand.GetConfig(rcp));
        answered("Identify6C", PhychipsCommand.Identify6C(rcp));
        // access password 0, no EPC filter, memory bank 1 (EPC), from word 2, 6 words
        answered("Read6C", PhychipsCommand.Read6C(rcp, new byte[4], (short) 0, null, (byte) 1, (short) 2, (short) 6));
        // 270 is 0x010E, so it travels as the two payload bytes 01 0E, high byte first.
        answered("SetTxPower", PhychipsCommand.SetTxPower(rcp, (short) 270));
        answered("GetTxPower", PhychipsCommand.GetTxPower(rcp));
        rcp.disConnect();
    }

    private static void answered(String command, boolean ok) {
        System.out.println(command + (ok ? " answered" : " not answered"));
    }
}
