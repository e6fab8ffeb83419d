/*
 * Callbacks a link uses for status events and for each chunk of received bytes.
 */
package com.ad.comm;

public interface OnCommListener
{
    void onStatus(Object obj, StatusEventArg event);
    void onReceived(Object obj, ByteEventArg event);
}
