// Stand-in for the support library's android.support.v4.content.ContextCompat
// (the members the app calls).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ContextCompat {

	/** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
