/*
 * Gives each installation an id. A random UUID is written once to a file named INSTALLATION in the
 * app's files directory, read back, and kept in sID for later calls.
 */
package jp.ne.gallenor.lib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/** Installation.<br>Creates and keeps a random UUID identifying this installation.
 */
public final class Installation {
    public static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * The method is synchronized so concurrent first calls cannot both create the file; once sID
     * is set, the file is never read again.
     */
    public synchronized static String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    createInstallationFile(installation);
                }
                sID = readFile(installation);
            } catch (Exception e) {
                // Any I/O failure is rethrown unchecked, and sID stays null, so the next call
                // tries again.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
    
    public static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The whole file is read, so its contents are exactly the UUID text written by
        // createInstallationFile.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }
}
