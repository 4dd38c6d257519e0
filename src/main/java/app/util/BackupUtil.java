/*
 * Copies the SugarDb database file to a fixed file in the public Downloads folder and back, and
 * copies content behind a Uri into a local file. backup and restore both resolve their two paths
 * with getBackupFile and getDatabaseFile and hand them to copyFile, which replaces the destination
 * with the whole source. Below Android R (API 30), each public copy method first checks
 * WRITE_EXTERNAL_STORAGE. If the permission is missing, it asks for it with request code 816 and
 * returns false, so the caller has to run the operation again once access is granted. Every
 * failure is reported only as a false return.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.orm.SugarDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class BackupUtil {
    /**
     * This method copies the Contact Diary Database file to the designated backup location.
     * App needs "WRITE_EXTERNAL_STORAGE" permission.
     */
    public static boolean backup(final Activity activity) {
        // Request permissions if necessary.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // The request is asynchronous; its result goes to the activity's
            // onRequestPermissionsResult, not back to this method.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, 816);
            return false;
        }

        // Create the backup file.
        File backupFile = getBackupFile();
        // If createNewFile returns false or throws, the backup ends with false before any data is
        // copied.
        if (!backupFile.exists()) {
            try {
                if (!backupFile.createNewFile()) {
                    return false;
                }
            } catch (IOException ex) {
                return false;
            }
        }

        // Copy database file
        return copyFile(activity, getDatabaseFile(activity), backupFile);
    }

    /**
     * This method returns the backup "File" object
     */
    public static File getBackupFile() {
        // The folder is public and the name never changes, so each backup replaces the previous
        // one.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads, "contactdiary2.backup");
    }

    /**
     * This method returns the database "File" object
     */
    public static File getDatabaseFile(final Activity activity) {
        // Opens the database through SugarDb only to read the path of its file.
        return new File(new SugarDb(activity).getDB().getPath());
    }

    /**
     * This method restores the database from the backup location
     */
    public static boolean restore(Activity activity) {
        // Request permissions if necessary.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, 816);
            return false;
        }

        // Copies the backup over the live database file. If no backup exists, opening the source
        // fails first and false is returned, leaving the database as it was.
        return copyFile(activity, getBackupFile(), getDatabaseFile(activity));
    }

    /**
     * This methods returns true, if a backup file exists
     */
    public static boolean hasBackup() {
        return getBackupFile().exists();
    }

    /**
     * This method copies the content behind the given Uri to a file
     */
    public static boolean copyUriToFile(Context context, Uri src, File dst) {
        // The Uri is opened read-only. If openFileDescriptor yields null, the dereference below
        // throws and the catch turns that into false. All resources are closed in reverse order
        // whether or not the copy succeeds.
        try (ParcelFileDescriptor parcelFileDescriptor =
                     context.getContentResolver().openFileDescriptor(src, "r");

             FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

             FileChannel inputChannel = fis.getChannel();
             FileChannel outputChannel = new FileOutputStream(dst).getChannel()) {
            // Copies inputChannel.size() bytes to position 0 of dst; FileOutputStream has already
            // truncated dst, so none of its old content remains.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * This method copies a source file to a destination file
     * Returns false on failure
     */
    public static boolean copyFile(Activity activity, File src, File dst) {
        // Request permissions if necessary.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.
                    WRITE_EXTERNAL_STORAGE}, 816);
            return false;
        }

        // The source is opened before the destination. A missing source therefore fails before dst
        // is opened and truncated.
        try (FileChannel inputChannel = new FileInputStream(src).getChannel();
             FileChannel outputChannel = new FileOutputStream(dst).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

}
