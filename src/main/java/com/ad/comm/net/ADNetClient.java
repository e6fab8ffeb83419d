/*
 * TCP link: connect opens a socket, keeps it in mSocket and starts the shared reading thread on
 * it; the other methods work on that socket.
 */
package com.ad.comm.net;

import com.ad.comm.ADSio;

import java.io.IOException;
import java.net.Socket;

/** TCP link to a reader. */
public class ADNetClient extends ADSio
{
    private volatile Socket mSocket = null;

    @Override
    public boolean connect(String host, int port)
    {
        try {
            // Assigned only when the constructor returns, so a refused connect leaves the previous
            // value in place.
            mSocket = new Socket(host, port);
            startReading(mSocket.getInputStream());
            return true;
        } catch (IOException e) {
            raiseStatus(1, "Connect failed: " + e);
            return false;
        }
    }

    @Override
    public void disConnect()
    {
        Socket socket = mSocket;
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public boolean isConnected()
    {
        Socket socket = mSocket;
        // isClosed turns true only after close, so a peer dropping the link still counts as
        // connected until the reading thread reacts.
        return socket != null && !socket.isClosed();
    }

    @Override
    public boolean send(byte[] data)
    {
        if (!isConnected()) return false;
        try {
            mSocket.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
