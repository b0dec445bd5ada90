/*
 * Answers whether the device has any usable network interface, by scanning the platform's
 * interface list.
 */
package com.raldevel.roro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            // A SocketException while listing or querying interfaces ends the scan and counts as
            // not connected.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignore) {
        }
        return false;
    }
}
