package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether a network is there, with no Context at hand */
final class NetworkChecker
{
    private NetworkChecker() {}

    /* Whether a network interface other than loopback is up */
    static boolean  isAvailable()
    {
        try
        {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (face.isUp() && !face.isLoopback())
                    return true;
        }
        catch (SocketException e) {}
        return false;
    }
}
