/*
 * Returns true at the first interface that is up and not loopback, which says nothing about
 * reaching the internet. On SocketException it prints the trace and answers false.
 */
package com.lanvelin.laguminang;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is up: some interface other than loopback is up.
 */
public class NetworkChecker {
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
