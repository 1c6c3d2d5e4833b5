/*
 * Failure categories carried by ETException, as in the cipher's key check.
 */
package it.soltaria.mobile.dike.etbrowser.error;

public enum  ErrorCode {
    INVALID_PRIVATE_KEY,
    HASH_ALGORITHM_NOT_FOUND,
    BLUETOOTH_NOT_CONNECTED}
