/*
 * Account record with public fields that default to zero numbers and "Unknown" strings until
 * filled.
 */
package ru.quarezo.privacydot.data.model;

public class Account{
    public double balance = 0;
    public int concurrent_connections = 0;
    public int plan = 0;
    public String currency = "Unknown";
    public String id = "Unknown";
}
