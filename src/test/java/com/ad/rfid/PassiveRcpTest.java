/*
 * Tests PassiveRcp's frame building and its parsing of incoming bytes without any link: feed hands
 * arrays straight to dealPacketByte, each as if it were one read, and the Recorder collects the
 * parsed replies. reply builds reader answers with header CC through the five-argument builder,
 * whose order is header, address, type, command, payload, while the frame itself puts the command
 * before the type. Further tests cover adding and removing listeners, the RSSI helpers and the
 * shared ADRcp instance.
 */
package com.ad.rfid;

import com.ad.comm.ByteEventArg;
import com.ad.rfid.passive.PassiveRcp;
import com.ad.rfid.phychips.PhychipsCommand;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static com.ad.rfid.TestReader.hex;
import static org.junit.jupiter.api.Assertions.*;

class PassiveRcpTest
{
    private final PassiveRcp rcp = new PassiveRcp();
    private final TestReader.Recorder recorder = new TestReader.Recorder();

    PassiveRcpTest()
    {
        rcp.setOnProtocolListener(recorder);
    }

    private byte[] reply(int address, int cmd, int type, byte[] payload)
    {
        return rcp.buildCmdPacketByte((byte) 0xCC, address, (byte) type, (byte) cmd, payload);
    }

    private void feed(byte[]... reads)
    {
        for (byte[] read : reads) rcp.dealPacketByte(new ByteEventArg(read));
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    void buildsFramesInAllThreeForms()
    {
        rcp.setAddress(1);
        // The three-argument form uses the own address and header 7C; the four-argument form
        // writes 0x0203 as 03 02, low byte first.
        assertEquals("7C0100823200CD", hex(rcp.buildCmdPacketByte((byte) 0x32, (byte) 0x82, null)));
        assertEquals("7C0302E2310212348A", hex(rcp.buildCmdPacketByte(0x0203, (byte) 0x31, (byte) 0xE2, new byte[] {0x12, 0x34})));
        // Checksum: CC ^ FF ^ FF ^ 22 gives EE.
        assertEquals("CCFFFF220000EE", hex(rcp.buildCmdPacketByte((byte) 0xCC, 0xFFFF, (byte) 0, (byte) 0x22, null)));
        // the longest payload the length byte can tell, 255 bytes, still gets its checksum
        byte[] longest = rcp.buildCmdPacketByte((byte) 0x31, (byte) 0xE5, new byte[255]);
        // 6 header bytes + 255 payload bytes + 1 checksum = 262, and the zero payload adds nothing
        // to the XOR.
        assertEquals(262, longest.length);
        assertEquals("7C0100E531FF", hex(Arrays.copyOf(longest, 6)));
        assertEquals((byte) (0x7C ^ 0x01 ^ 0xE5 ^ 0x31 ^ 0xFF), longest[261]);
    }

    @Test
    void reassemblesRepliesFromTheStream()
    {
        rcp.setAddress(1);
        byte[] first = reply(1, 0xE1, 0x32, new byte[] {1, 2, 3});
        byte[] second = reply(1, 0x22, 0x01, new byte[] {0});
        // split over two reads, then two replies in one read
        feed(Arrays.copyOf(first, 4));
        // Four bytes are only part of the header, so nothing is delivered yet.
        assertTrue(recorder.mReplies.isEmpty());
        assertFalse(rcp.getRcpReceivedPacket());
        // The rest of first completes it, and the second read holds two more whole replies: three
        // in all.
        feed(Arrays.copyOfRange(first, 4, first.length), concat(first, second));
        assertEquals(3, recorder.mReplies.size());
        ProtocolStandard standard = recorder.mReplies.get(0).getProtocolStandard();
        assertEquals((byte) 0xE1, standard.Code);
        assertEquals(3, standard.Length);
        assertArrayEquals(new byte[] {1, 2, 3}, standard.Payload);
        assertArrayEquals(second, recorder.mReplies.get(2).getData());
        assertTrue(rcp.getRcpReceivedPacket());
        // noise before a reply is skipped; a reply for another address is dropped
        feed(concat(new byte[] {0x11, (byte) 0xCC, 0x05}, second), reply(2, 0x22, 0x01, new byte[] {0}));
        // The three leading bytes are skipped, and the reply from address 2 is dropped because the
        // own address is 1, leaving one new reply.
        assertEquals(4, recorder.mReplies.size());
        assertArrayEquals(second, recorder.mReplies.get(3).getData());
    }

    @Test
    void adoptsTheFirstAddressAndReadsMultiInventoryReplies()
    {
        // while the own address is FFFF, the first address seen becomes it
        byte[] tags = new byte[28];
        tags[27] = 0x7F;
        byte[] inventory = reply(5, 0x11, 0x00, tags);
        // For command 11 with type 00 the length byte counts tags rather than bytes, so it is set
        // to 2 while 28 payload bytes follow.
        inventory[5] = 2;   // two tags of 14 bytes each
        // Changing the length byte from 28 to 2 changes the XOR by 2 ^ 28, so the checksum is
        // patched by the same amount.
        inventory[inventory.length - 1] ^= 2 ^ 28;
        feed(inventory, reply(5, 0x11, 0x01, new byte[] {9}));
        assertEquals(5, rcp.getAddress());
        assertEquals(2, recorder.mReplies.size());
        // Length keeps the tag count while Payload still holds all 28 bytes.
        assertEquals(2, recorder.mReplies.get(0).getProtocolStandard().Length);
        assertArrayEquals(tags, recorder.mReplies.get(0).getProtocolStandard().Payload);
        assertArrayEquals(new byte[] {9}, recorder.mReplies.get(1).getProtocolStandard().Payload);
    }

    @Test
    void parsesTheInformationReply() throws Exception
    {
        // Accepted while the own address is still FFFF. The reply text then sets it to 258, so the
        // next reply must come from 258.
        feed(reply(1, 0x82, 0x32, TestReader.INFO.getBytes("GBK")));
        assertEquals("T", rcp.getType());
        assertEquals("M", rcp.getMode());
        assertEquals("V3.01", rcp.getVersion());
        assertEquals(258, rcp.getAddress());
        assertEquals(1, recorder.mReplies.size());
        // a type letter outside WTHUJZG becomes C
        feed(reply(258, 0x82, 0x32, TestReader.INFO.replace("TMV", "XMV").getBytes("GBK")));
        assertEquals("C", rcp.getType());
    }

    @Test
    void everyListenerGetsRepliesUntilRemoved()
    {
        TestReader.Recorder added = new TestReader.Recorder();
        rcp.addOnProtocolListener(added);
        feed(reply(1, 0x22, 0x01, new byte[] {0}));
        rcp.removeOnProtocolListener(added);
        feed(reply(1, 0x22, 0x01, new byte[] {0}));
        assertEquals(2, recorder.mReplies.size());
        assertEquals(1, added.mReplies.size());
    }

    @Test
    void tagRssiHelpers()
    {
        byte[] data = {(byte) 200, 50, 10, 0};
        assertEquals(String.format("%.2f", -24.87), PhychipsCommand.CalcTagRssi(data, 3));
        byte[] alive = new byte[12];
        alive[0] = 0x18;
        // IsAliveRssi accepts this array only at length 12 with first byte 0x18; one byte shorter
        // or longer is refused.
        assertTrue(PhychipsCommand.IsAliveRssi(alive, 12));
        assertFalse(PhychipsCommand.IsAliveRssi(alive, 11));
        assertFalse(PhychipsCommand.IsAliveRssi(alive, 13));
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
        // conver returns only the bytes between position and limit: position 1, limit 3 gives 2
        // and 3.
        buffer.position(1).limit(3);
        assertArrayEquals(new byte[] {2, 3}, PhychipsCommand.conver(buffer));
    }

    @Test
    void sharedInstance() throws Exception
    {
        // getADRcp throws while the shared instance is null; the test ends by setting it to rcp.
        ADRcp.setADRcp(null);
        assertThrows(NullPointerException.class, ADRcp::getADRcp);
        ADRcp.setADRcp(rcp);
        assertSame(rcp, ADRcp.getADRcp());
    }
}
