/*
 * Serial link built on jSerialComm: connect configures and opens the named port, keeps it in mPort
 * and starts the shared reading thread on its input stream. disConnect, isConnected and send all
 * work on that kept port.
 */
package com.ad.comm.com;

import com.ad.comm.ADSio;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/** Serial port link to a reader, 8 data bits, no parity, 1 stop bit. */
public class ADCom extends ADSio
{
    private volatile SerialPort mPort = null;

    @Override
    public boolean connect(String portName, int baudRate)
    {
        try {
            SerialPort port = SerialPort.getCommPort(portName);
            port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Semi-blocking with a zero timeout makes each read wait until at least one byte
            // arrives instead of returning empty.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
            if (port.openPort()) {
                mPort = port;
                startReading(port.getInputStream());
                return true;
            }
        } catch (SerialPortInvalidPortException e) {
        }
        // Reached both when openPort fails and when getCommPort rejects the name, so both give
        // status 1.
        raiseStatus(1, "Connect failed: cannot open " + portName);
        return false;
    }

    @Override
    public void disConnect()
    {
        SerialPort port = mPort;
        if (port != null) port.closePort();
    }

    @Override
    public boolean isConnected()
    {
        SerialPort port = mPort;
        return port != null && port.isOpen();
    }

    @Override
    public boolean send(byte[] data)
    {
        // A short write counts as failure.
        return isConnected() && mPort.writeBytes(data, data.length) == data.length;
    }
}
