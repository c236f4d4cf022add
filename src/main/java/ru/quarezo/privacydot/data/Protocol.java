/*
 * Connection protocol choices, each with the string label that server protocol lists store.
 */
package ru.quarezo.privacydot.data;

public enum Protocol {
    AUTO("auto"),
    WIREGUARD("wireguard"),
    SSH("ssh");

    public final String label;

    Protocol(String label){
        this.label = label;
    }
}
