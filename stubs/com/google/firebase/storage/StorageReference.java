/*
 * Stand-in for Firebase Storage's StorageReference: a file in the folder of FirebaseStorage; its
 * download URL is a file URI to the stored bytes.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String name) {
        return new StorageReference(new File(file, name));
    }

    /** Reads the Uri through the app's ContentResolver and stores its bytes here. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new FileNotFoundException("No content at " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            file.delete();
            return Tasks.forException(new StorageException("Upload of " + uri + " failed: " + e.getMessage()));
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) return Tasks.forException(new StorageException("Object does not exist at location."));
        return Tasks.forResult(Uri.fromFile(file));
    }
}
