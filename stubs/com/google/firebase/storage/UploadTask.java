/*
 * Stand-in for Firebase Storage's UploadTask: only its snapshot, handed to the success listener.
 */
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
