/*
 * Base for reader links: a subclass opens its device in connect and hands the input stream to
 * startReading. That starts a daemon thread that forwards each chunk read to mOnCommListener until
 * the stream ends or fails. raiseStatus and the reading thread deliver through the same listener,
 * which may be null, in which case events are dropped.
 */
package com.ad.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A link to a reader. Bytes that arrive go to the listener's onReceived from the link's own
 * reading thread; link trouble goes to its onStatus (1: connect failed, 3: link lost).
 */
public abstract class ADSio
{
    protected OnCommListener mOnCommListener = null;
    public void setOnCommListener(OnCommListener listener)
    {
        mOnCommListener = listener;
    }
    public abstract boolean connect(String host, int port);
    public abstract void disConnect();
    public abstract boolean isConnected();
    public abstract boolean send(byte[] data);

    protected void raiseStatus(int code, String message)
    {
        if (mOnCommListener != null)
        {
            mOnCommListener.onStatus(this, new StatusEventArg(code, message));
        }
    }

    //读线程: 每读到一块数据就交给监听者, 链路断开时关闭并报告
    protected void startReading(final InputStream in)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One read can hold part of a frame or several frames; putting them back together
                // is left to the listener.
                byte[] buf = new byte[1024];
                String reason = "end of stream";
                try {
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        if (n > 0 && mOnCommListener != null) {
                            // Copied so the next read can reuse buf while the listener still holds
                            // the chunk.
                            mOnCommListener.onReceived(ADSio.this, new ByteEventArg(Arrays.copyOf(buf, n)));
                        }
                    }
                } catch (IOException e) {
                    reason = e.toString();
                }
                // A caller's own disConnect also ends the loop, but then isConnected is already
                // false, so only an unexpected end raises status 3.
                if (isConnected()) {
                    disConnect();
                    raiseStatus(3, "Link lost: " + reason);
                }
            }
        }, getClass().getSimpleName() + "-reader");
        thread.setDaemon(true);
        thread.start();
    }
}
