// Stand-in for android.support.v4.content.PermissionChecker (Android support library v4): whether this process
// holds a permission, asked of the platform.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
    public static final int PERMISSION_DENIED = PackageManager.PERMISSION_DENIED;

    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        // App ops are not checked, unlike the library.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }
}
