/*
 * Two helpers that run against an Android Context. The first reads the CHANNEL string from the
 * app's manifest meta-data. The second copies a bundled asset into the app's private files
 * directory once and then marks the copy executable, so it can be run as a program.
 */
package cn.sollelia.nettools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {

    /** The manifest's meta-data "CHANNEL". */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getString gives null when the CHANNEL key is absent, so callers get null both
            // for that case and for the package lookup failure below.
            return info.metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Copies the asset of this name into the files dir when it is not there, and makes it executable. */
    public static void varifyFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // An existing file is never overwritten, so a changed asset is not copied again while an
        // older copy is present.
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open(name);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                // Errors are printed and swallowed, so the method returns normally either way.
                e.printStackTrace();
            }
        }
        // This runs whether or not a copy was made, so the execute bit is set on every call.
        file.setExecutable(true);
    }
}
