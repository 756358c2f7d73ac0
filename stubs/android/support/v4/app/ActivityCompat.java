// Stand-in for the support library's android.support.v4.app.ActivityCompat (permission calls only);
// the app's minSdkVersion is 23, so each call hands on to the Activity's own method.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
