/*
 * Builds commands headed by '|' at the current address and parses replies headed by 0xCC.
 * dealPacketByte appends each received chunk to the shared base buffer and skips to the first
 * acceptable reply header. It then cuts every complete frame from the front, hands it to
 * parseMsgRspType and only then sets the received flag that sendBytePktNoMsg polls. An incomplete
 * frame waits for more bytes.
 */
package com.ad.rfid.passive;

import com.ad.comm.ADSio;
import com.ad.comm.ByteEventArg;
import com.ad.rfid.ADRcp;
import com.ad.rfid.ProtocolEventArg;

import java.nio.ByteBuffer;

public class PassiveRcp extends ADRcp {

    //region **************************** 高频协议头、帧头、类型、命令 ****************************

    public static final byte PREAMBLE = (byte) '|'; // 标识字节
    /**
     * Header byte of frames from the device; outgoing frames use PREAMBLE instead.
     */
    public static final byte PREAMBLE_UP = (byte)0xcc;
    /**
     * Byte offsets within a frame, in the order the base builder writes them: header, address low
     * and high, command, type, payload length, payload.
     */
    public static final byte INDEX_PREAMBLE = 0;
    public static final byte INDEX_ADDRESS = 1;
    public static final byte INDEX_CODE = 3;
    public static final byte INDEX_TYPE = 4;
    public static final byte INDEX_LENGTH = 5;
    public static final byte INDEX_PAYLOAD = 6;
    public static final byte LEN_ENDMARK = 0;
    public static final byte LEN_CHECKSUM = 1;
    /**
     * Six header bytes plus one checksum byte and no end mark, so a frame with payload length n is
     * n + 7 bytes.
     */
    public static final byte LEN_PROTOCOL_MIN = 7;

    //模式四命令
    public static final byte RCP_CMD_ISO6B_IDEN = 0x01;	 // Iso_6B标签盘点
    public static final byte RCP_CMD_ISO6B_RW 	= 0x02;  // Iso_6B标签读写块
    public static final byte RCP_CMD_ISO6B_LOCK = 0x04;  // Iso_6B锁定块命令
    public static final byte RCP_CMD_ISO6B_UNLOCK = 0x05; //Iso_6B解锁块命令
    public static final byte RCP_CMD_ISO6B_KILL = 0x06;  // Iso_6B_TAG KILL命令

    public static final byte RCP_CMD_EPC_IDEN  = 0x10;	 // ISO18000-6C或EPC标签盘点TID
    /**
     * Replies to this command count 14-byte records in their length byte instead of bytes; see
     * dealPacketByte.
     */
    public static final byte RCP_CMD_EPC_MULT  = 0x11;	 // ISO18000-6C或EPC标签多次盘点TID
    public static final byte RCP_CMD_EPC_RW    = 0x12;   // ISO18000-6C或EPC标签读写TID内容
    public static final byte RCP_CMD_EPC_LOCK  = 0x14;   // ISO18000-6C或EPC标签锁定标签
    public static final byte RCP_CMD_EPC_UNLOCK = 0x15;  // ISO18000-6C或EPC标签解锁标签
    public static final byte RCP_CMD_EPC_KILL   = 0x16;  // ISO18000-6C或EPC标签Kill标签
    public static final byte RCP_CMD_EPC_APPOINT   = 0x22; // Appoint Tag Id
    public static final byte RCP_CMD_PARA    = (byte)0x81;		// 高频参数类命令
    public static final byte RCP_CMD_CANBUS  = (byte)0xB8;   // CANBUS参数读写命令
    public static final byte RCP_CMD_TCPIP   = (byte)0xB9;   // TCP/IP参数读写命令
    public static final byte RCP_CMD_SYRIS   = (byte)0xBA;   // Syris参数读写命令
    public static final byte RCP_CMD_REMOTE  = (byte)0xBB;   // GPIO参数读写命令
    public static final byte RCP_CMD_INFO    = (byte)0x82;		// 基本信息读取命令
    public static final byte RCP_CMD_TIME    = (byte)0x83;		// 设备时间写命令
    public static final byte RCP_CMD_SECRET  = (byte)0x30;		// 密文
    public static final byte RCP_CMD_OUTCARD  = (byte)0x31;		// 排至卡槽
    public static final byte RCP_CMD_INITSYRIS  = (byte)0x8D;	// 初始化SYRIS
    public static final byte RCP_CMD_SOFTRESET  = (byte)0x8F;	// 软复位指令
    public static final byte RCP_CMD_USBPOWER  = (byte)0xBC;	// USB供电
    public static final byte RCP_CMD_USBPARA  = (byte)0xBD;	    // USB参数

    public static final byte RCP_CMD_WIFI_DOWNLOAD  = (byte)0xE7;	//下载文件
    public static final byte RCP_CMD_WIFI_PUB  = (byte)0xE8;  //WIFI公共
    public static final byte RCP_CMD_WIFI_STA  = (byte)0xE9;  //WIFI站点
    public static final byte RCP_CMD_WIFI_AP  = (byte)0xEA;   //WIFI热点

    /**
     * Message types; 0x32 and 0x21 are among the reply types dealPacketByte accepts.
     */
    public static final byte RCP_MSG_GET     = 0x32; //获取(查询)指令
    public static final byte RCP_MSG_SET     = 0x31; // 设置(配置)指令
    public static final byte RCP_MSG_SENIOR_GET     = 0x22; //获取(查询)指令
    public static final byte RCP_MSG_SENIOR_SET     = 0x21; // 设置(配置)指令

    /**
     * Leaves the link unset until setSio or connect is called.
     */
    public PassiveRcp(){

    }
    public PassiveRcp(ADSio sio){
        setSio(sio);
    }

    /**
     * Uses the current address, which is 0xFFFF until set or adopted from a reply.
     */
    @Override
    public byte[] buildCmdPacketByte(byte nType, byte nCmd, byte[] ArgByte) {
        return buildCmdPacketByte(getAddress(), nType, nCmd, ArgByte);
    }

    @Override
    public byte[] buildCmdPacketByte(int nAddr, byte nType, byte nCmd, byte[] ArgByte) {
        return buildCmdPacketByte(PREAMBLE, nAddr, nType, nCmd, ArgByte);
    }

    @Override
    public void dealPacketByte(ByteEventArg e)
    {
        byte[] data = e.getData();
        // A chunk that does not fit the free space discards everything buffered so far.
        if (data.length > m_oByteRxPkt.remaining()) {
            m_oByteRxPkt.clear();
        }
        // A chunk larger than the whole 8192-byte buffer keeps only its last 8192 bytes.
        if (data.length > m_oByteRxPkt.capacity()) {
            m_oByteRxPkt.put(data, data.length - m_oByteRxPkt.capacity(), m_oByteRxPkt.capacity());
        } else {
            m_oByteRxPkt.put(data);
        }

        //包头为0xCC，其后两字节为地址码
        //包长度为第6字节+7
        int i = 0;
        if (m_oByteRxPkt.position() < LEN_PROTOCOL_MIN) return;		//不够协议头数7
        // Looks for a 0xCC with at least 7 bytes buffered from it, address 0xFFFF or the current
        // one, and type 0x00, 0x01, 0x32 or 0x21; if a candidate has too few bytes after it the
        // method returns and the scan repeats on the next chunk.
        for (i = 0; i < m_oByteRxPkt.position(); i++) {
            if (m_oByteRxPkt.get(i) == PREAMBLE_UP) {
                //找到可能包头
                if (m_oByteRxPkt.position() - i < LEN_PROTOCOL_MIN) return;
                //判断是否好地址
                int curAddr = (m_oByteRxPkt.get(i + INDEX_ADDRESS) & 0xFF) | ((m_oByteRxPkt.get(i + INDEX_ADDRESS + 1) & 0xFF) << 8);
                // The first header seen replaces the default 0xFFFF address, even when its type is
                // then rejected.
                if (m_Address == 0xFFFF) {
                    m_Address = curAddr;
                }
                if (curAddr == 0xFFFF || curAddr == m_Address) {
                    //判断是否为规定消息类型
                    if (m_oByteRxPkt.get(i + INDEX_TYPE) == 0x00 ||
                            m_oByteRxPkt.get(i + INDEX_TYPE) == 0x01 ||
                            m_oByteRxPkt.get(i + INDEX_TYPE) == RCP_MSG_GET ||
                            m_oByteRxPkt.get(i + INDEX_TYPE) == RCP_MSG_SENIOR_SET) {
                        break;
                    }
                }
            }
        }
        // Moves the accepted header to index 0; when none is found i equals the position, so the
        // copy is empty and the whole buffer is dropped.
        if (i != 0) {
            ByteBuffer bb = ByteBuffer.allocate(m_oByteRxPkt.position() - i);
            bb.put(m_oByteRxPkt.array(), i, m_oByteRxPkt.position() - i);
            m_oByteRxPkt.clear();
            m_oByteRxPkt.put(bb.array());
        }
        //检测到包头后进行处理
        while (m_oByteRxPkt.position() >= LEN_PROTOCOL_MIN) {
            // The loop takes index 0 as a frame start, including bytes left behind by a previous
            // frame.
            int len = m_oByteRxPkt.get(INDEX_LENGTH) & 0xFF;
            // For this case a length byte of 3 gives 42 payload bytes and a 49-byte frame; type
            // 0x01 is not included and keeps the plain byte length.
            if (m_oByteRxPkt.get(INDEX_CODE) == RCP_CMD_EPC_MULT &&
                    (m_oByteRxPkt.get(INDEX_TYPE) == 0x00 ||
                            m_oByteRxPkt.get(INDEX_TYPE) == RCP_MSG_GET ||
                            m_oByteRxPkt.get(INDEX_TYPE) == RCP_MSG_SENIOR_SET)) {
                //多次盘存特殊处理
                len = (m_oByteRxPkt.get(INDEX_LENGTH) & 0xFF) * 14;
            }
            //处理包逻辑
            if (m_oByteRxPkt.position() >= len + LEN_PROTOCOL_MIN) {
                //接包完成
                ByteBuffer bb = ByteBuffer.allocate(len + LEN_PROTOCOL_MIN);
                // The frame is copied out before the buffer is changed.
                bb.put(m_oByteRxPkt.array(), 0, len + LEN_PROTOCOL_MIN);
                //接收解析数据包
                parseMsgRspType(new ProtocolEventArg(bb.array()));
                m_bRcpReceivedPacket = true;   //解析之后才标记收到, 等待者返回时信息已更新
                // Clearing resets bb's position to 0, so the check below restores nothing when the
                // frame used every buffered byte.
                bb.clear();
                //保留剩余数据
                if (m_oByteRxPkt.position() - (len + LEN_PROTOCOL_MIN) > 0) {
                    // Bytes after the frame are saved and moved to the front for the next loop
                    // pass.
                    bb = ByteBuffer.allocate(m_oByteRxPkt.position() - (len + LEN_PROTOCOL_MIN));
                    bb.put(m_oByteRxPkt.array(), len + LEN_PROTOCOL_MIN, m_oByteRxPkt.position() - (len + LEN_PROTOCOL_MIN));
                }
                m_oByteRxPkt.clear();
                if (bb.position() > 0) {
                    m_oByteRxPkt.put(bb.array());
                }
            } else {
                //小于一个完整包的字长度,判断地址是否正确，不正确则跳过
                int curAddr = (m_oByteRxPkt.get(INDEX_ADDRESS) & 0xFF) | ((m_oByteRxPkt.get(INDEX_ADDRESS + 1) & 0xFF) << 8);
                // An incomplete frame from another address is dropped with everything behind it;
                // one for this address or 0xFFFF waits for more bytes.
                if (curAddr == 0xFFFF || curAddr == m_Address) {
                    break;
                } else {
                    m_oByteRxPkt.clear();
                    break;
                }
            }
        }
    }
}
