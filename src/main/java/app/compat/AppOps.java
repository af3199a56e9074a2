package app.compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * The app ops that stand behind runtime permissions.
 */
public class AppOps {

    /**
     * The op name of a permission, or null when it has none.
     */
    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    /**
     * Notes the op for this app's uid under the package name; answers its mode.
     */
    public static int noteOp(Context context, String op, String packageName) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.noteOpNoThrow(op, Process.myUid(), packageName);
    }
}
