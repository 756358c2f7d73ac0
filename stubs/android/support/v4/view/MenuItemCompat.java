// Stand-in for the support library's android.support.v4.view.MenuItemCompat
// (action-view expand/collapse).
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
