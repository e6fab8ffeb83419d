/*
 * Base for a request/response device protocol over an ADSio link: it builds command frames, sends
 * them and blocks until the receive side reports a complete reply. Bytes from the link go to
 * dealPacketByte, which a subclass implements to cut frames. Each frame goes through
 * parseMsgRspType, which can update type, mode, version and address from an information reply
 * before notifying listeners. Sender and receiver meet only through the volatile flags that
 * sendBytePktNoMsg clears and then polls, and a link must be attached with setSio or connect
 * before sending.
 */
package com.ad.rfid;

import com.ad.comm.ADSio;
import com.ad.comm.ByteEventArg;
import com.ad.comm.OnCommListener;
import com.ad.comm.StatusEventArg;
import com.ad.comm.com.ADCom;
import com.ad.comm.net.ADNetClient;
import com.ad.comm.usb.ADUsb;
import com.ad.utils.ConverterUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class ADRcp
{
    /**
     * A single listener kept alongside the list; raiseStatus and raiseDataReceived notify it
     * first, then every listener in the list in the order they were added.
     */
    private OnProtocolListener mOnProtocolListener = null;
    public void setOnProtocolListener(OnProtocolListener event)
    {
        mOnProtocolListener = event;
    }
    private List<OnProtocolListener> mOnProtocolListeners;
    /**
     * The list is created on the first add; the same listener added twice is called twice per
     * event.
     */
    public void addOnProtocolListener(OnProtocolListener event)
    {
        if (mOnProtocolListeners == null)
        {
            mOnProtocolListeners = new ArrayList<OnProtocolListener>();
        }
        mOnProtocolListeners.add(event);
    }
    public void removeOnProtocolListener(OnProtocolListener event)
    {
        // Removing before any add does nothing.
        if (mOnProtocolListeners == null) return;
        mOnProtocolListeners.remove(event);
    }
    protected void raiseStatus(Object obj,StatusEventArg event)
    {
        if (mOnProtocolListener != null)
        {
            mOnProtocolListener.onStatus(obj, event);
        }
        if (mOnProtocolListeners != null && mOnProtocolListeners.size()>0)
        {
            for (OnProtocolListener p : mOnProtocolListeners)
            {
                p.onStatus(obj, event);
            }
        }
    }
    protected void raiseDataReceived(Object obj,ProtocolEventArg event)
    {
        if (mOnProtocolListener != null)
        {
            mOnProtocolListener.onReceived(obj, event);
        }
        if (mOnProtocolListeners != null && mOnProtocolListeners.size()>0)
        {
            for (OnProtocolListener p:mOnProtocolListeners)
            {
                p.onReceived(obj,event);
            }
        }
    }

    /**
     * Receive accumulation buffer shared across dealPacketByte calls; its position is the count of
     * bytes held, and they stay until a subclass consumes or clears them.
     */
    protected ByteBuffer m_oByteRxPkt = ByteBuffer.allocate(8192);

    /**
     * Set by the receive path once a whole frame is handled and cleared by sendBytePktNoMsg before
     * each send; volatile so the polling loop sees a write made on the receiving thread.
     */
    protected volatile boolean m_bRcpReceivedPacket = false;
    public boolean getRcpReceivedPacket(){
        return m_bRcpReceivedPacket;
    }
    protected volatile boolean m_bRcpReceivedPacketCrcError = false; //接收到包但校验错误

    /**
     * The unit is one 10 ms poll in sendBytePktNoMsg.
     */
    protected int m_Delay = 250;    //等待超时为2.5秒
    public int getDelay(){
        return m_Delay;
    }
    public void setDelay(int value){
        m_Delay = value;
    }
    /**
     * 0xFFFF is the default address in outgoing frames and the not-yet-known value; a subclass may
     * replace it with the first address it receives.
     */
    protected int m_Address = 0xFFFF;
    public int getAddress(){
        return m_Address;
    }
    public void setAddress(int value){
        m_Address = value;
    }
    protected String m_Mode = "R";
    public String getMode(){
        return m_Mode;
    }
    public void setMode(String value){
        m_Mode = value;
    }
    protected String m_Type = "";
    public String getType(){
        return m_Type;
    }
    /**
     * The value is kept only when it occurs inside "WTHUJZG", so "H" stays "H" while "X" becomes
     * "C"; a run such as "TH" also passes.
     */
    public void setType(String value){
        String str = "WTHUJZG";
        m_Type = value;
        if(str.indexOf(value) < 0){
            m_Type = "C";
        }
    }
    protected String m_Version = "V2.50";
    public String getVersion(){
        return m_Version;
    }
    public void setVersion(String value){
        m_Version = value;
    }
    protected int m_DeviceMode = 0;
    public int getDeviceMode(){
        return m_DeviceMode;
    }

    //region 协议基础方法

    protected ADSio mSio = null;
    /**
     * Installs a comm listener on the link so status events are forwarded and received bytes go to
     * dealPacketByte; passing null detaches without touching the old link.
     */
    public void setSio(ADSio sio)
    {
        mSio=sio;
        if (mSio!=null)
        {
            mSio.setOnCommListener(new OnCommListener() {
                @Override
                public void onStatus(Object obj,StatusEventArg event) {
                    raiseStatus(this,event);
                }

                @Override
                public void onReceived(Object obj,ByteEventArg event) {
                    dealPacketByte(event);
                }
            });
        }
    }
    public boolean isConnected()
    {
        if (mSio!=null)
        {
            return mSio.isConnected();
        }
        return false;
    }

    protected static ADRcp mADRcp=null;
    /**
     * Process-wide instance registered by setADRcp; throws NullPointerException until one is set.
     */
    public static ADRcp getADRcp() throws Exception
    {
        if (mADRcp==null) throw new NullPointerException("mADRcp is Null!");
        return mADRcp;
    }

    public static void setADRcp(ADRcp rcp) throws Exception
    {
        mADRcp=rcp;
    }

    /**
     * Disconnects any current link first, then creates one by type: 1 gives ADNetClient, 2 gives
     * ADUsb, any other value ADCom; the result is that of the new link's connect.
     */
    public boolean connect(String host, int port, int type) {
        if (mSio != null) {
            mSio.disConnect();
        }
        switch (type) {
            case 1:
                mSio = new ADNetClient();
                break;
            case 2:
                mSio = new ADUsb();
                break;
            default:
                mSio = new ADCom();
        }
        mSio.setOnCommListener(new OnCommListener() {
            @Override
            public void onStatus(Object obj, StatusEventArg event) {
                raiseStatus(obj, event);
            }

            @Override
            public void onReceived(Object obj, ByteEventArg event) {
                dealPacketByte(event);
            }
        });
        return mSio.connect(host, port);
    }
    public void disConnect() {
        if (mSio != null) mSio.disConnect();
    }
    public ADRcp(){}
    public ADRcp(ADSio sio){
        setSio(sio);
    }
    /**
     * Subclasses supply the header byte and default address and delegate to the five-argument
     * builder.
     */
    public abstract byte[] buildCmdPacketByte(byte nType, byte nCmd, byte[] ArgByte);
    public abstract byte[] buildCmdPacketByte(int nAddr,byte nType,byte nCmd,byte[] ArgByte);

    /**
     * @param nHead      帧头所用的标识字节
     * @param nAddr      设备地址
     * @param nType      消息类型
     * @param nCmd       命令号
     * @param ArgByte    Payload数据载荷
     */
    public byte[] buildCmdPacketByte(byte nHead, int nAddr,byte nType,byte nCmd,byte[] ArgByte) {
        ByteBuffer bb = ByteBuffer.allocate(262);   //帧头6 + 载荷最多255 + 校验和1
        // The length field is the payload length cast to one byte, so payloads longer than 255
        // bytes do not fit this frame.
        byte ArgLen = 0;
        if(ArgByte != null){
            ArgLen = (byte) ArgByte.length;
        }
        bb.put(nHead);       //帧头(标识)
        // Address goes low byte first, so 0x1234 is sent as 0x34 then 0x12; command precedes type,
        // matching receive offsets 3 and 4.
        bb.put((byte) nAddr);            //设备地址L
        bb.put((byte) (nAddr >> 8));   //设备地址H
        bb.put(nCmd);   //命令号
        bb.put(nType);   //消息类型
        bb.put(ArgLen);  //数据载荷长度
        if(ArgByte != null){
            bb.put(ArgByte);  //写入字节数组
        }
        // The checksum comes from ConverterUtil.XOR over every byte from header to payload end,
        // and the result is trimmed to the bytes written.
        bb.put((byte) ConverterUtil.XOR(bb.array(),0,bb.position())); //校验和
        return ConverterUtil.GetData(bb.array(),0,bb.position());
    }
    /**
     * Raises status 4 when no link is connected and 34 when the send fails, no frame arrives in
     * time or a CRC error is flagged; true means some complete frame arrived, not necessarily the
     * reply to this command.
     */
    public boolean sendBytePkt(byte[] pkt){
        if(mSio == null || mSio.isConnected() == false){
            raiseStatus(mSio,new StatusEventArg(4,"Not connect device..."));
            return false;
        }
        if(sendBytePktNoMsg(pkt) == false){
            raiseStatus(mSio,new StatusEventArg(34,"Failure to receive response message ..."));
            return false;
        }
        return true;
    }

    public boolean sendBytePkt(byte[] pkt,int delay){
        // The delay persists for later calls; values below 80 polls are raised to 80, about 800
        // ms.
        m_Delay = delay;
        if(m_Delay < 80){
            m_Delay = 80;
        }
        return sendBytePkt(pkt);
    }

    protected boolean sendBytePktNoMsg(byte[] pkt){
        // Flags are cleared before sending so a frame that arrived earlier cannot count as this
        // reply; mSio must be non-null here, which sendBytePkt checks.
        m_bRcpReceivedPacket = false;
        m_bRcpReceivedPacketCrcError = false;

        if (mSio.send(pkt)==false)
        {
            return false;
        }

        // Polls every 10 ms; with m_Delay 250 it gives up when the count reaches 251, after 250
        // sleeps.
        int count = 0;
        while (true)
        {
            if (m_bRcpReceivedPacket)
            {
                break;
            }
            else
            {
                if (++count > m_Delay) return false;		//每次等待10毫秒
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();   //保留中断状态, 放弃等待
                    return false;
                }
            }
        }

        // A frame flagged with a CRC error still ends the wait but counts as failure.
        if (m_bRcpReceivedPacketCrcError)
        {
            return false;
        }
        return true;
    }

    protected void parseMsgRspType(ProtocolEventArg e){
        // Only information replies (code 0x82) with more than 10 payload bytes are decoded, and
        // not in device mode 3; the payload is read as GBK text.
        if(m_DeviceMode != 3 && e.getProtocolStandard().Code == (byte)0x82 && e.getProtocolStandard().Length > 10){
            String strInfo = ConverterUtil.SGBKToString(e.getProtocolStandard().Payload,0,e.getProtocolStandard().Length);
            if(strInfo.length() >= 34){   //信息文本不足34字符时不解析
                // Fields sit at fixed character positions: 17 type, 18 mode, 19 to 23 version, 29
                // to 33 address.
                setType(strInfo.substring(17,18));
                setMode(strInfo.substring(18,19));
                setVersion(strInfo.substring(19,24));
                // The address changes only if those five characters are all digits, so "00065"
                // sets address 65 while "0006A" leaves it as it was.
                if(strInfo.substring(29,34).matches("\\d{5}")){
                    setAddress(Integer.valueOf(strInfo.substring(29,34))); //地址以十进制文本解析
                }
            }
        }
        // Every frame reaches the listeners, whether decoded or not.
        raiseDataReceived(mSio,e);
    }
    protected abstract void dealPacketByte(ByteEventArg e);
}
