package com.ad.rfid;

import com.ad.utils.ConverterUtil;

/** The fields of one reply frame: header of 6 bytes, payload, checksum. */
public class ProtocolStandard
{
    public byte Code;       //命令号
    public int Length;      //数据载荷长度字节
    public byte[] Payload;  //帧头与校验和之间的字节

    public ProtocolStandard(byte[] frame)
    {
        Code = frame[3];
        Length = frame[5] & 0xFF;
        Payload = ConverterUtil.GetData(frame, 6, frame.length - 7);
    }
}
