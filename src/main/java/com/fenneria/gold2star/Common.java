package com.fenneria.gold2star;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for the tag files kept under external storage.
 */
public class Common {

    public static File getFileFromStorage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public static boolean hasWritePermissionToExternalStorage(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the file's lines, or null when it can't be read; showError then tells why in a Toast.
     */
    public static String[] readFileLineByLine(File file, boolean showError, Context context) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (IOException e) {
            if (showError)
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}
