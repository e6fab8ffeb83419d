/*
 * Callbacks for link status and for each complete reply frame, already parsed.
 */
package com.ad.rfid;

import com.ad.comm.StatusEventArg;

public interface OnProtocolListener
{
    void onStatus(Object obj, StatusEventArg event);
    void onReceived(Object obj, ProtocolEventArg event);
}
