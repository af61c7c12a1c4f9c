package support;

import android.app.Activity;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    public static int checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }
}
