/*
 * Carries the bytes of one read from a link to its listener.
 */
package com.ad.comm;

public class ByteEventArg
{
    private byte[] mData;
    public ByteEventArg(byte[] data){
        mData = data;
    }
    public byte[] getData(){
        return mData;
    }
}
