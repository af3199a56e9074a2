/*
 * Checks a permission in two stages: the plain grant through Context.checkPermission for the given
 * pid and uid, then, if the permission maps to an app op, a noteOp call for a package, returning
 * PERMISSION_GRANTED only when both pass.
 */
package app.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import app.compat.AppOps;

public final class PermissionChecker {

    public static int checkPermission(Context context, String permission) {
        return checkPermissionForUid(context, permission,
                Process.myPid(), Process.myUid(), context.getPackageName());
    }

    public static int checkPermissionForUid(Context context, String permission,
                                            int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid)
                == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        // A permission with no mapped op is decided by the first check alone.
        String op = AppOps.permissionToOp(permission);
        if (op == null) {
            return PackageManager.PERMISSION_GRANTED;
        } else if (packageName == null) {
            // With no package given, the first package sharing the uid is used; a uid with no
            // packages is denied.
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            packageName = packageNames[0];
        }

        // noteOp records the access as well as checking it; any mode other than MODE_ALLOWED
        // yields -2, which callers can tell apart from PERMISSION_DENIED (-1).
        if (AppOps.noteOp(context, op, packageName)
                != AppOpsManager.MODE_ALLOWED) {
            // denied by the app op
            return -2;
        }
        return PackageManager.PERMISSION_GRANTED;
    }
}
