// Stand-in for the VPN engine's connection levels.
package de.blinkt.openvpn.core;

/**
 * Fewer levels than the VPN engine's enum, which also has auth failure and no-network levels.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_START,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
