/*
 * Checks that PermissionChecker combines the runtime grant with the app-op mode. Without the grant
 * the answer is PERMISSION_DENIED. With the grant and an allowed op it is PERMISSION_GRANTED. With
 * the grant but the camera op set to ignored it is -2. setCameraOp sets that op on the Robolectric
 * AppOpsManager shadow for this process's uid and a given package.
 */
package app.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.zenretia.snapon.testing.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PermissionCheckerTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final int uid = Process.myUid();

    private void setCameraOp(String packageName, int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, uid, packageName, mode);
    }

    @Test
    public void runtimeGrantAndAppOpDecide() {
        shadowOf(app).denyPermissions(CAMERA);
        assertEquals(PERMISSION_DENIED, PermissionChecker.checkPermission(app, CAMERA));
        shadowOf(app).grantPermissions(CAMERA, INTERNET);
        assertEquals(PERMISSION_GRANTED, PermissionChecker.checkPermission(app, CAMERA));
        setCameraOp(app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // The grant is unchanged, so the -2 comes only from the camera op being set to
        // MODE_IGNORED.
        assertEquals(-2, PermissionChecker.checkPermission(app, CAMERA));
        // INTERNET has no app op, so the grant alone counts
        assertEquals(PERMISSION_GRANTED, PermissionChecker.checkPermission(app, INTERNET));
    }

    @Test
    public void nullPackageNameTakesTheUidsFirstPackage() {
        shadowOf(app).grantPermissions(CAMERA);
        // With no packages listed for the uid, a null package name has nothing to resolve to. The
        // result is denied even though CAMERA is granted.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid);
        assertEquals(PERMISSION_DENIED, PermissionChecker.checkPermissionForUid(app, CAMERA, Process.myPid(), uid, null));
        // The uid now lists "other.app" first. Only that package's op is set to ignored, so
        // getting -2 shows that the first listed package is the one checked.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "other.app", app.getPackageName());
        setCameraOp("other.app", AppOpsManager.MODE_IGNORED);
        assertEquals(-2, PermissionChecker.checkPermissionForUid(app, CAMERA, Process.myPid(), uid, null));
    }
}
