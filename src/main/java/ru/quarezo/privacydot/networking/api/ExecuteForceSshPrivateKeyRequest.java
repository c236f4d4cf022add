package ru.quarezo.privacydot.networking.api;

/**
 * Like ExecuteSshPrivateKeyRequest, but at the plan's limit the API frees the account's oldest
 * connection instead of refusing.
 */
public class ExecuteForceSshPrivateKeyRequest extends ExecuteSshPrivateKeyRequest {
    @Override
    String path() {
        // Only the path differs; the token and the response parsing come from the parent class.
        return "/forcegetsshkey/";
    }
}
