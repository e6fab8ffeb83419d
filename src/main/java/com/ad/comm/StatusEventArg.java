/*
 * Pairs a numeric status code with a message, as raised by a link and passed on to protocol
 * listeners.
 */
package com.ad.comm;

public class StatusEventArg
{
    private int mCode;
    private String mMessage;
    public StatusEventArg(int code, String message){
        mCode = code;
        mMessage = message;
    }
    public int getCode(){
        return mCode;
    }
    public String getMessage(){
        return mMessage;
    }
}
