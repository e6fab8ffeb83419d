/*
 * Wraps one complete reply frame, keeping the raw bytes and parsing them into a ProtocolStandard
 * at construction.
 */
package com.ad.rfid;

public class ProtocolEventArg
{
    private byte[] mData;
    private ProtocolStandard mProtocolStandard;
    public ProtocolEventArg(byte[] frame){
        mData = frame;
        mProtocolStandard = new ProtocolStandard(frame);
    }
    public byte[] getData(){
        return mData;
    }
    public ProtocolStandard getProtocolStandard(){
        return mProtocolStandard;
    }
}
