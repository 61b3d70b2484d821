/*
 * Stand-in for Firebase Storage's StorageException: a failed upload or a missing object.
 */
package com.google.firebase.storage;

public class StorageException extends Exception {
    StorageException(String message) {
        super(message);
    }
}
