/*
 * Checks, for each reader command, the exact bytes that reach a TestReader over TCP and that the
 * command reports an answer. Each test gets a fresh reader and connection from connect and drops
 * them in close. row resets the own address, empties the request log, runs one command and
 * compares the single recorded request as hex. Expected frames read 7C, address low then high
 * byte, command, type, payload length, payload, then the XOR of all bytes before it.
 */
package com.ad.rfid;

import com.ad.rfid.passive.PassiveRcp;
import com.ad.rfid.phychips.PhychipsCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.function.Predicate;

import static com.ad.rfid.TestReader.hex;
import static org.junit.jupiter.api.Assertions.*;

/** Each reader command over TCP: the exact request frame that reaches the reader, and that it was answered. */
class CommandTest
{
    private static final byte[] AP = {1, 2, 3, 4};
    private final PassiveRcp rcp = new PassiveRcp();
    private TestReader reader;

    @BeforeEach
    void connect() throws Exception
    {
        reader = TestReader.tcp();
        // Type 1 selects the TCP link.
        assertTrue(rcp.connect("127.0.0.1", reader.mServer.getLocalPort(), 1));
    }

    @AfterEach
    void close() throws Exception
    {
        rcp.disConnect();
        reader.close();
    }

    private void row(String name, String frame, Predicate<PassiveRcp> command)
    {
        // An answered information query adopts address 258 from the reply text, so without this
        // reset later frames would carry 02 01 instead of 01 00.
        rcp.setAddress(1);
        reader.mRequests.clear();
        // The command returns once answered, and TestReader logs a request before answering, so
        // the log is complete by the next line.
        assertTrue(command.test(rcp), name);
        assertEquals(1, reader.mRequests.size(), name);
        assertEquals(frame, hex(reader.mRequests.get(0)), name);
    }

    @Test
    void readsTheInformation()
    {
        // The reply text carries type T, mode M, version V3.01 and, in its last digits 00258, the
        // address 258.
        assertTrue(PhychipsCommand.GetInformation(rcp));
        assertEquals("T", rcp.getType());
        assertEquals("M", rcp.getMode());
        assertEquals("V3.01", rcp.getVersion());
        assertEquals(258, rcp.getAddress());
    }

    @Test
    void settingsCommands()
    {
        // This group sends type 32 to read a setting and 31 to write one; e.g. SetAddress 0x1234
        // becomes payload 12 34, high byte first.
        row("GetInformation", "7C0100823200CD", PhychipsCommand::GetInformation);
        row("GetConfig", "7C0100E13200AE", PhychipsCommand::GetConfig);
        row("SetConfig", "7C0100E13103010203AE", r -> PhychipsCommand.SetConfig(r, new byte[] {1, 2, 3}));
        row("GetAddress", "7C0100E23200AD", PhychipsCommand::GetAddress);
        row("SetAddress", "7C0100E2310212348A", r -> PhychipsCommand.SetAddress(r, 0x1234));
        row("GetIOOut", "7C0100E43200AB", PhychipsCommand::GetIOOut);
        row("SetIOOut", "7C0100E431020114BF", r -> PhychipsCommand.SetIOOut(r, 1, 20));
        row("GetOutCard", "7C0100E33200AC", PhychipsCommand::GetOutCard);
        row("SetOutCard", "7C0100E3310105AB", r -> PhychipsCommand.SetOutCard(r, new byte[] {5}));
        row("ClsCustomData", "7C0100E5310100A8", PhychipsCommand::ClsCustomData);
        row("SetCustomData", "7C0100E53102AABBBA", r -> PhychipsCommand.SetCustomData(r, new byte[] {(byte) 0xAA, (byte) 0xBB}));
        row("GetCustomData", "7C0100E53200AA", PhychipsCommand::GetCustomData);
        row("RemoteIO", "7C0100BB31020201F6", r -> PhychipsCommand.RemoteIO(r, 2, 1));
        // SecretTag shares command 30 with GetFrequencyTable, and the two are told apart by type
        // 31 against 00.
        row("SecretTag", "7C01003031007C", PhychipsCommand::SecretTag);
        row("GetBaudrate", "7C0100E63200A9", PhychipsCommand::GetBaudrate);
        row("SetBaudrate", "7C0100E631020005AD", r -> PhychipsCommand.SetBaudrate(r, 0, 5));
    }

    @Test
    void tagCommands()
    {
        byte[] epc = {(byte) 0xE2, 0x00, (byte) 0x99};
        row("Identify6C", "7C01002200005F", PhychipsCommand::Identify6C);
        // The length argument 2 lets only the first two EPC bytes in, so 99 is left out: password
        // 01020304, 0002, E2 00, bank 01, start 0002, count 0006, 13 bytes in all.
        row("Read6C", "7C010029000D010203040002E2000100020006B8",
                r -> PhychipsCommand.Read6C(r, AP, (short) 2, epc, (byte) 1, (short) 2, (short) 6));
        row("Write6C", "7C010046000D0102030400000301020001ABCD55",
                r -> PhychipsCommand.Write6C(r, AP, (short) 0, null, (byte) 3, (short) 0x0102, (short) 1, new byte[] {(byte) 0xAB, (byte) 0xCD}));
        // With the start address given as bytes, the single byte 01 goes in as is, so the payload
        // shrinks from 13 to 11 bytes.
        row("Write6C sa bytes", "7C010046000B01020304000003010001EFD8",
                r -> PhychipsCommand.Write6C(r, AP, (short) 0, null, (byte) 3, new byte[] {1}, (short) 1, new byte[] {(byte) 0xEF}));
        row("BlockErase6C", "7C010048000B01020304000003000400023F",
                r -> PhychipsCommand.BlockErase6C(r, AP, (short) 0, null, (byte) 3, (short) 4, (short) 2));
        row("BlockWrite6C", "7C010047000D0102030400000300040001112206",
                r -> PhychipsCommand.BlockWrite6C(r, AP, (short) 0, null, (byte) 3, (short) 4, (short) 1, new byte[] {0x11, 0x22}));
        // Lock6C uses command 82 like the information query, but with type 00, so TestReader
        // answers it with status 00 rather than the information text.
        row("Lock6C", "7C01008200090102030400000FFF0002",
                r -> PhychipsCommand.Lock6C(r, AP, (short) 0, null, new byte[] {0x0F, (byte) 0xFF, 0}));
        row("Kill6C", "7C0100650007090909090000011E", r -> PhychipsCommand.Kill6C(r, new byte[] {9, 9, 9, 9}, (short) 0, null, (byte) 1));
        // 300 is 0x012C and ends the payload as 01 2C.
        row("StartAutoRead", "7C010036000502030A012C68", r -> PhychipsCommand.StartAutoRead(r, 1, 3, 10, 300));
        row("StopAutoRead", "7C01003700004A", PhychipsCommand::StopAutoRead);
    }

    @Test
    void rfCommands()
    {
        row("GetFhLbt", "7C01001300006E", PhychipsCommand::GetFhLbt);
        // The four shorts go high byte first, then the three bytes: 0001 0002 0003 0004 05 06 07,
        // 11 bytes.
        row("SetFhLbt", "7C010014000B000100020003000405060762",
                r -> PhychipsCommand.SetFhLbt(r, (short) 1, (short) 2, (short) 3, (short) 4, (byte) 5, (byte) 6, (byte) 7));
        row("GetRegion", "7C01000600007B", PhychipsCommand::GetRegion);
        row("SetRegion", "7C01000700010279", r -> PhychipsCommand.SetRegion(r, (byte) 2));
        row("GetChannel", "7C01001100006C", PhychipsCommand::GetChannel);
        row("SetChannel", "7C010012000203046A", r -> PhychipsCommand.SetChannel(r, (byte) 3, (byte) 4));
        row("GetFrequencyTable", "7C01003000004D", PhychipsCommand::GetFrequencyTable);
        row("SetFrequencyTable", "7C010031000500030102034A", r -> PhychipsCommand.SetFrequencyTable(r, (short) 3, new byte[] {1, 2, 3}));
        row("GetTxPower", "7C010015000068", PhychipsCommand::GetTxPower);
        row("SetTxPower", "7C0100160002010E66", r -> PhychipsCommand.SetTxPower(r, (short) 270));
        row("GetTemperature", "7C0100B70000CA", PhychipsCommand::GetTemperature);
        row("GetRssi", "7C0100C50000B8", PhychipsCommand::GetRssi);
        row("ResetSystem", "7C010008000075", PhychipsCommand::ResetSystem);
        row("UpdateRegistry", "7C0100D2000101AF", PhychipsCommand::UpdateRegistry);
        row("EraseRegistry", "7C0100D30001FF50", PhychipsCommand::EraseRegistry);
    }
}
