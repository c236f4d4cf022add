/*
 * Declares an empty final class with no members.
 */
package ru.quarezo.privacydot.networking;

public final class GetBestPing$$ExternalSyntheticBackport0 {
}
