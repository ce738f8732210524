/*
 * Answers from the local network interfaces only, without making any request.
 */
package com.valraro.mczaac;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: a network interface other than loopback is up.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces at all.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Example: a device whose only interface that is up is loopback answers false.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network.
        }
        return false;
    }
}
