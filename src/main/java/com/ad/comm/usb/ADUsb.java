package com.ad.comm.usb;

import com.ad.comm.com.ADCom;

/** A USB reader shows up as a virtual serial port, so it is driven as one. */
public class ADUsb extends ADCom
{
}
