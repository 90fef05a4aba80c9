package app.dsd;

import android.content.Context;

import app.device.GenericDevice;

import uk.org.galrivio.log.Log2;

/**
 * Device engine that identifies the display by its Ethernet MAC address.
 */
public final class EthernetSerialEngine extends GenericDevice
{
    public EthernetSerialEngine(Context context)
    {
        super(context);
    }

    /**
     * Returns the Ethernet MAC in place of the serial number.
     */
    @Override
    public String getSerialNumber()
    {
        Log2.setTag("Dscs9xNonRdm").trace("getSerialNumber");
        // Reads the MAC of interface eth0 on every call; nothing is cached here, so each call
        // repeats the lookup.
        return GenericDevice.getInterfaceMac("eth0");
    }
}
