/*
 * Exercises PassiveRcp's links end to end against TestReader. It covers TCP, serial and USB
 * connect and disconnect, the status codes for a refused connect and a lost link, driving a link
 * the caller opened, and how sending waits for a reply. One Recorder listens to rcp, and the
 * assertions read its lists, which the reading thread fills.
 */
package com.ad.rfid;

import com.ad.comm.net.ADNetClient;
import com.ad.comm.usb.ADUsb;
import com.ad.rfid.passive.PassiveRcp;
import com.ad.rfid.phychips.PhychipsCommand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LinkTest
{
    private final PassiveRcp rcp = new PassiveRcp();
    private final TestReader.Recorder recorder = new TestReader.Recorder();

    LinkTest()
    {
        rcp.setOnProtocolListener(recorder);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for up to about 2 s and returns quietly on timeout, leaving the next
        // assertion to fail.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    }

    @Test
    void connectsOverTcpAndDisconnects() throws Exception
    {
        try (TestReader reader = TestReader.tcp()) {
            assertTrue(rcp.connect("127.0.0.1", reader.mServer.getLocalPort(), 1));
            assertTrue(rcp.isConnected());
            assertTrue(PhychipsCommand.GetInformation(rcp));
            assertEquals(1, recorder.mReplies.size());
            rcp.disConnect();
            assertFalse(rcp.isConnected());
        }
        // Checked after the reader is closed too: since disConnect came first, the end of the
        // stream raises no lost-link status.
        assertTrue(recorder.mStatuses.isEmpty());
    }

    @Test
    void reportsAFailedConnectAndALostLink() throws Exception
    {
        int closedPort;
        // Binding port 0 and closing at once yields a port with nothing listening, so the connect
        // below is refused.
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        assertFalse(rcp.connect("127.0.0.1", closedPort, 1));
        assertEquals(1, recorder.mStatuses.size());
        assertEquals(1, recorder.mStatuses.get(0).getCode());

        TestReader reader = TestReader.tcp();
        assertTrue(rcp.connect("127.0.0.1", reader.mServer.getLocalPort(), 1));
        assertTrue(PhychipsCommand.GetConfig(rcp));
        // Closing the reader closes its socket. rcp's reading thread then sees the stream end
        // while still connected, disconnects and raises 3 on its own thread, hence the wait.
        reader.close();
        waitFor(() -> recorder.mStatuses.size() == 2);
        assertEquals(3, recorder.mStatuses.get(1).getCode());
        assertFalse(rcp.isConnected());
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 2})
    void connectsOverSerialAndUsb(int type, @TempDir Path dir) throws Exception
    {
        // Types 0 and 2 both open a serial port by name, and a path in the fresh temp dir does not
        // exist, giving status 1; the socat pair below needs socat on the path.
        assertFalse(rcp.connect(dir.resolve("none").toString(), 115200, type));
        assertEquals(1, recorder.mStatuses.get(0).getCode());
        try (TestReader reader = TestReader.serial(dir)) {
            assertTrue(rcp.connect(reader.mHostPort, 115200, type));
            // Type 2 must create the USB link and type 0 a plain serial one.
            assertEquals(type == 2, rcp.mSio instanceof ADUsb);
            assertTrue(PhychipsCommand.GetInformation(rcp));
            assertEquals(258, rcp.getAddress());
            rcp.disConnect();
            assertFalse(rcp.isConnected());
        }
    }

    @Test
    void drivesALinkTheCallerOpened() throws Exception
    {
        try (TestReader reader = TestReader.tcp()) {
            ADNetClient sio = new ADNetClient();
            assertTrue(sio.connect("127.0.0.1", reader.mServer.getLocalPort()));
            PassiveRcp own = new PassiveRcp(sio);
            own.setOnProtocolListener(recorder);
            assertTrue(PhychipsCommand.Identify6C(own));
            assertEquals((byte) 0x22, recorder.mReplies.get(0).getProtocolStandard().Code);
            sio.disConnect();
        }
    }

    @Test
    void sendWaitsForTheReply() throws Exception
    {
        try (TestReader reader = TestReader.tcp()) {
            assertTrue(rcp.connect("127.0.0.1", reader.mServer.getLocalPort(), 1));
            byte[] pkt = rcp.buildCmdPacketByte((byte) 0, (byte) 0x22, null);
            reader.mSilent = true;
            long start = System.nanoTime();
            // With the reader silent, the send gives up with false after at least 0.8 s and raises
            // status 34 at index 0.
            assertFalse(rcp.sendBytePkt(pkt, 1));
            assertTrue(System.nanoTime() - start >= 800_000_000L);
            assertEquals(34, recorder.mStatuses.get(0).getCode());
            reader.mSilent = false;
            assertTrue(rcp.sendBytePkt(pkt));
            rcp.disConnect();
            // After disConnect the send fails at once, and its status 4 lands at index 1.
            assertFalse(rcp.sendBytePkt(pkt));
            assertEquals(4, recorder.mStatuses.get(1).getCode());
        }
    }
}
