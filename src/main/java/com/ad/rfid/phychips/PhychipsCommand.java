/*
 * Builds command packets for a reader device and sends them. Each command method packs its
 * arguments into a payload. It then passes a message type, a one-byte command code and that
 * payload to the device's buildCmdPacketByte, and returns what sendBytePkt reports. Most payloads
 * are written into a 128-byte ByteBuffer, flipped, and copied out through conver so that only the
 * written bytes are sent. Two helpers work on received bytes: IsAliveRssi checks a frame length
 * against a field in its first byte, and CalcTagRssi turns four trailing bytes into a
 * signal-strength string.
 */
package com.ad.rfid.phychips;

import com.ad.rfid.ADRcp;

import java.nio.ByteBuffer;

import static com.ad.rfid.passive.PassiveRcp.RCP_CMD_INFO;
import static com.ad.rfid.passive.PassiveRcp.RCP_CMD_REMOTE;
import static com.ad.rfid.passive.PassiveRcp.RCP_CMD_SECRET;
import static com.ad.rfid.passive.PassiveRcp.RCP_MSG_GET;
import static com.ad.rfid.passive.PassiveRcp.RCP_MSG_SET;

/**
 * Holds only static methods and no fields, so calls share no state.
 */
public class PhychipsCommand {
	
	/**
	 * Copies the bytes between position and limit into a new array and moves position up to limit.
	 * After two puts and a flip, position 0 and limit 2 give a 2-byte array. A read-only buffer
	 * yields null, but every caller here passes a writable buffer from allocate.
	 */
	public static byte[] conver(ByteBuffer buffer) {
		int len=buffer.limit() - buffer.position();
		byte[] bytes=new byte[len];
	      
		if (buffer.isReadOnly()) {
			return null;
		} 
		else {
			buffer.get(bytes);
		} 
	    return bytes; 
	}	
	
	/**
	 * Data must hold at least one byte. Together the two checks accept only length == expectedLen
	 * + 4.
	 */
	public static boolean IsAliveRssi(byte[] Data, int length) {
		int expectedLen;

		// Data[0] is signed before the shift. For 0x30 this is (6+1)*2 = 14, so length must be 18.
		// Bytes 0x80 and above give a negative expectedLen, e.g. 0x80 gives (-16+1)*2 = -30.
		expectedLen = ((Data[0] >> 3) + 1) * 2;

		// 检查是否为 Alive 前導字串
		if (expectedLen + 4 < length) {
			return false;
		} else {
			if (expectedLen + 4 != length) {
				return false;
			}
		}

		return true;
	}

	/**
	 * length is the index of the last byte used, not a count, so data needs at least length+1
	 * elements.
	 */
	public static String CalcTagRssi(byte[] data, int length) {
		double RefVar, TagRssi;
		double Rssi_v1, Rssi_v2, Gain_v1, Gain_v2; // v1:I v2:Q 
		double Rssi1, Rssi2;
		
		Rssi_v1 = data[length-3] & 0xff;
		Rssi_v2 = data[length-2] & 0xff;
		Gain_v1 = data[length-1] & 0xff;
		Gain_v2 = data[length] & 0xff;
		
		// Each channel becomes 20·log10(raw) minus its gain minus 63. A raw value of 0 gives
		// -Infinity here.
		Rssi1 = 20 * Math.log10(Rssi_v1) - Gain_v1 - 33 - 30;
		Rssi2 = 20 * Math.log10(Rssi_v2) - Gain_v2 - 33 - 30;
	
		// Converting back to linear amplitude lets the channels be combined as a root of summed
		// squares. A -Infinity channel becomes 0 and simply drops out.
		Rssi1 = Math.pow(10, Rssi1/20);
		Rssi2 = Math.pow(10, Rssi2/20);
	
		RefVar = Math.sqrt(Math.pow(Rssi1, 2) + Math.pow(Rssi2, 2));

		TagRssi = 20 * Math.log10(RefVar);

		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.2f", TagRssi);
	}
    
	// packet type 0x32: query, 0x31: command
	public static boolean GetInformation(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, RCP_CMD_INFO, null));
	}
	
	/**
	 * Each Get/Set pair below reuses one command code and differs only in the message-type
	 * constant and in whether a payload is sent.
	 */
	public static boolean GetConfig(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, (byte)0xE1, null));
	}
	
	public static boolean SetConfig(ADRcp dev, byte[] dt) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE1, dt));
	}
	
	public static boolean GetAddress(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, (byte)0xE2, null));
	}
	
	/**
	 * The address goes out as two bytes, high byte first, and higher bits are dropped: 0x1234
	 * sends 0x12,0x34 and 0x11170 sends 0x11,0x70.
	 */
	public static boolean SetAddress(ADRcp dev, int address) {
        ByteBuffer dt = ByteBuffer.allocate(128);		                
        dt.put((byte)(address >> 8));
        dt.put((byte)address);
        dt.flip();
        byte[] cmd=conver(dt);

    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE2, cmd));    	
	}
	
	public static boolean GetIOOut(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, (byte)0xE4, null));
	}
	
	/**
	 * Only the low 8 bits of type and delay are sent, so delay 300 goes out as 44.
	 */
	public static boolean SetIOOut(ADRcp dev, int type, int delay) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put((byte)type);
        dt.put((byte)delay);
        dt.flip();
        byte[] cmd=conver(dt);
        
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE4, cmd));
	}
	
	public static boolean GetOutCard(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, (byte)0xE3, null));
	}

	/**
	 * Clearing uses the same SET code as SetCustomData with a single zero byte as its whole
	 * payload.
	 */
	public static boolean ClsCustomData(ADRcp dev) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put((byte)0);
        dt.flip();
        byte[] cmd=conver(dt);
		return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE5, cmd));
	}
	
	public static boolean SetCustomData(ADRcp dev, byte[] dt) {
		return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE5, dt));
	}
	
	public static boolean GetCustomData(ADRcp dev) {
     	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, (byte)0xE5, null));
	}
	
	public static boolean SetOutCard(ADRcp dev, byte[] dt) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE3, dt));
	}
	
	/**
	 * The payload is two bytes, index then status, each cut to its low 8 bits.
	 */
	public static boolean RemoteIO(ADRcp dev, int index, int status) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put((byte)index);
        dt.put((byte)status);
        dt.flip();
        byte[] cmd=conver(dt);
		 
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, RCP_CMD_REMOTE, cmd));
	}
	
	public static boolean SecretTag(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, RCP_CMD_SECRET, null));		
	}

	public static boolean GetBaudrate(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_GET, (byte)0xE6, null));		
	}
	
	/**
	 * Both arguments are cut to their low byte, e.g. 0x1C5 goes out as 0xC5.
	 */
	public static boolean SetBaudrate(ADRcp dev, int type, int baudrate) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put((byte)type);
        dt.put((byte)baudrate);
        dt.flip();
        byte[] cmd=conver(dt);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte(RCP_MSG_SET, (byte)0xE6, cmd));				
	}
	
	/**
	 * From here on, commands pass 0x00 as the message type instead of the GET/SET constants.
	 */
	public static boolean Identify6C(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x22, null));
	}

	/**
	 * ByteBuffer is big-endian by default. The layout is ap as given, ul as 2 bytes, ul EPC bytes
	 * when ul > 0, mb, sa as 2 bytes, then dl as 2 bytes. A 4-byte ap with ul = 12 gives
	 * 4+2+12+1+2+2 = 23 bytes. An epc shorter than ul throws IndexOutOfBoundsException, and more
	 * than 128 bytes throws BufferOverflowException.
	 */
	public static boolean Read6C(ADRcp dev, byte[] ap, short ul, byte[] epc, byte mb, short sa, short dl) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put(ap);
        dt.putShort(ul);		                
        if (ul>0) dt.put(epc,0,ul);		                
        dt.put(mb);
        dt.putShort(sa);		                
        dt.putShort(dl);
        dt.flip();
        byte[] cmd=conver(dt);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x29, cmd));
	}

	/**
	 * Splits sa high byte first, which matches what putShort would write, then delegates to the
	 * byte-array overload.
	 */
	public static boolean Write6C(ADRcp dev, byte[] ap, short ul, byte[] epc, byte mb, short sa, short dl, byte[] dt) {
		byte[] usa = new byte[2];
		
		usa[0]=(byte)(sa>>8);
		usa[1]=(byte)sa;
		
		return Write6C(dev,ap,ul,epc,mb,usa,dl,dt);
	}
	
    /**
     * sa is copied as given, so its length sets how wide the start address is in the payload. data
     * follows dl and must keep the total within 128 bytes.
     */
    public static boolean Write6C(ADRcp dev, byte[] ap, short ul, byte[] epc, byte mb, byte[] sa, short dl, byte[] data) {	    	
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put(ap);
        dt.putShort(ul);		                
        if (ul>0) dt.put(epc,0,ul);		                
        dt.put(mb);
        dt.put(sa);		                
        dt.putShort(dl);
        dt.put(data);
        dt.flip();
        byte[] cmd=conver(dt);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x46, cmd));
    }
    
    /**
     * Builds a fixed 5-byte array directly: a tag-type byte of 0x02, then mtnu and mtime cut to
     * one byte each, then cycle high byte first. For example, cycle 1000 sends 0x03,0xE8.
     */
    public static boolean StartAutoRead(ADRcp dev, int type, int mtnu, int mtime, int cycle) {
    	byte[] param = new byte[5];
    	
    	param[0] = 0x02; //tagType
    	param[1] = (byte)mtnu;
    	param[2] = (byte)mtime;
    	param[3] = (byte)((cycle & 0xFF00)>>8);
    	param[4] = (byte)(cycle & 0x00FF);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x36, param));
    }
    
    /**
     * Sends no payload.
     */
    public static boolean StopAutoRead(ADRcp dev) {   	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x37, null));
    }    
    
	/**
	 * Uses the same payload layout as Read6C under a different command code.
	 */
	public static boolean BlockErase6C(ADRcp dev, byte[] ap, short ul, byte[] epc, byte mb, short sa, short dl) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put(ap);
        dt.putShort(ul);		                
        if (ul>0) dt.put(epc,0,ul);		                
        dt.put(mb);
        dt.putShort(sa);		                
        dt.putShort(dl);
        dt.flip();
        byte[] cmd=conver(dt);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x48, cmd));
	}
	
	/**
	 * Uses the Read6C layout with the caller's bytes in dt appended after dl. dt2 is the buffer
	 * being built.
	 */
	public static boolean BlockWrite6C(ADRcp dev, byte[] ap, short ul, byte[] epc, byte mb, short sa, short dl, byte[] dt) {
        ByteBuffer dt2 = ByteBuffer.allocate(128);
        dt2.put(ap);
        dt2.putShort(ul);		                
        if (ul>0) dt2.put(epc,0,ul);		                
        dt2.put(mb);
        dt2.putShort(sa);		                
        dt2.putShort(dl);
        dt2.put(dt);
        dt2.flip();
        byte[] cmd=conver(dt2);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x47, cmd));
	}
	
	/**
	 * After the password and EPC selector, the ld bytes are appended unchanged.
	 */
	public static boolean Lock6C(ADRcp dev, byte[] ap, short ul, byte[] epc, byte[] ld) {
		ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put(ap);
        dt.putShort(ul);		                
        if (ul>0) dt.put(epc,0,ul);		                
        dt.put(ld);
        dt.flip();
        byte[] cmd=conver(dt);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x82, cmd));
	}
	
	/**
	 * Starts with the kp bytes and ends with the single recom byte.
	 */
	public static boolean Kill6C(ADRcp dev, byte[] kp, short ul, byte[] epc, byte recom) {		
		ByteBuffer dt = ByteBuffer.allocate(128);
		dt.put(kp);
        dt.putShort(ul);		                
        if (ul>0) dt.put(epc,0,ul);		                
        dt.put(recom);
        dt.flip();
        byte[] cmd=conver(dt);
		    	
		return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x65, cmd));
	}
	
	public static boolean GetFhLbt(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x13, null));
	}
	
	/**
	 * Writes four big-endian shorts and then three bytes, so the payload is always 11 bytes.
	 */
	public static boolean SetFhLbt(ADRcp dev, short rt, short it, short cst, short rfl, byte rh, byte lbt, byte cw) {		
		ByteBuffer dt = ByteBuffer.allocate(128);
        dt.putShort(rt);
        dt.putShort(it);
        dt.putShort(cst);
        dt.putShort(rfl);
        dt.put(rh);
        dt.put(lbt);
        dt.put(cw);
        dt.flip();
        byte[] cmd=conver(dt);

        return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x14, cmd));
	}
	
	public static boolean GetRegion(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x06, null));		

	}
	
	/**
	 * The payload is the single type byte.
	 */
	public static boolean SetRegion(ADRcp dev,byte type) {
		ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put(type);
        dt.flip();
        byte[] cmd=conver(dt);

        return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x07, cmd));		
	}
	
	public static boolean GetChannel(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x11, null));		
	}
	
	/**
	 * The payload is two bytes in the order cn, cno.
	 */
	public static boolean SetChannel(ADRcp dev, byte cn, byte cno) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put(cn);
        dt.put(cno);
        dt.flip();
        byte[] cmd=conver(dt);
    	
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x12, cmd));		
	}
	
	public static boolean GetFrequencyTable(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x30, null));		
	}
	
	/**
	 * ts takes 2 bytes, leaving room for at most 126 bytes of cn before put overflows.
	 */
	public static boolean SetFrequencyTable(ADRcp dev, short ts, byte[] cn) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.putShort(ts);
        dt.put(cn);
        dt.flip();
        byte[] cmd=conver(dt);

    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x31, cmd));		
	}
	
	public static boolean GetTxPower(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x15, null));		
	}
	
	/**
	 * pwr is sent as two big-endian bytes, e.g. 300 goes out as 0x01,0x2C.
	 */
	public static boolean SetTxPower(ADRcp dev, short pwr) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.putShort(pwr);
        dt.flip();
        byte[] cmd=conver(dt);

    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x16, cmd));		

	}
	
	public static boolean GetTemperature(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0xB7, null));		
	}
	
	public static boolean GetRssi(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0xC5, null));		
	}
	
	public static boolean ResetSystem(ADRcp dev) {
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0x08, null));		
	}
	
	/**
	 * Sends the one-byte payload 0x01 under code 0xD2.
	 */
	public static boolean UpdateRegistry(ADRcp dev) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put((byte)0x01);
        dt.flip();
        byte[] cmd=conver(dt);
        
    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0xD2, cmd));		
	}
	
	/**
	 * Sends the one-byte payload 0xFF under code 0xD3.
	 */
	public static boolean EraseRegistry(ADRcp dev) {
        ByteBuffer dt = ByteBuffer.allocate(128);
        dt.put((byte)0xFF);
        dt.flip();
        byte[] cmd=conver(dt);

    	return dev.sendBytePkt(dev.buildCmdPacketByte((byte)0x00, (byte)0xD3, cmd));		
	}
}
