/*
 * Two connection states; PersistentConnectionProperties starts its target status at DISCONNECTED.
 */
package ru.quarezo.privacydot.data;

public enum connectionStatus {
    DISCONNECTED,
    CONNECTED
}
