package ru.quarezo.privacydot.utils;

/**
 * Told once when a piece of asynchronous work ends: handle() on success, handle(Exception) on
 * failure.
 */
public interface SimplifiedCompletionHandler {
    void handle();

    void handle(Exception e);
}
