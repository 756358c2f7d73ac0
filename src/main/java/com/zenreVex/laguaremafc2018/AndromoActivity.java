package com.zenreVex.laguaremafc2018;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's layout, title and toolbar, and holds the hooks the
 * screens override (analytics names, Up navigation, ads, toolbar colours, retained state).
 */
public abstract class AndromoActivity extends Activity {

	/** Sets the screen's layout; called from onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the screen colours the window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens Up may lead to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is looked up and before any hook runs, so
		// screens can find their views.
		setContentView();
		ActionBar actionBar = getActionBar();
		// The action bar is null when the theme has none, and the toolbar settings are then
		// skipped.
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// The Up arrow shows only when a parent can be reached; onOptionsItemSelected checks
			// the same flag before acting on it.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Ads load once the screen is laid out.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The posted task can run after finish() was called, so ads are not loaded for a
				// closing screen.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screen's menu is inflated by the caller; the flag asks to keep the base's own items out.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when ads may load. */
	public void onDelayedAdLoad() {
	}

	/** Toolbar colours taken from the app icon; -1 means none. */
	protected void onToolbarSwatchReady(int popupColor, int vibrantColor) {
	}

	/** What the screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// This is final; screens return their retained state from
		// onRetainCustomNonConfigurationInstance instead.
		return onRetainCustomNonConfigurationInstance();
	}

	/** Up goes to the first parent screen that can be reached. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Parents are tried in array order, and the first one declared in the app wins. With
			// none, the default handling below runs.
			for (String name : getParentClassNamesArray()) {
				if (ActivityHelper.isReachable(this, name)) {
					Intent intent = new Intent().setComponent(new ComponentName(this, name));
					// CLEAR_TOP reuses the parent if it is already in the task and finishes the
					// screens above it, so no second copy is stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Checks for the screens' Up navigation. */
	public static class ActivityHelper {

		/**
		 * Whether Up can lead from the activity to one of its parent screens: a parent class other
		 * than the activity's own that the app declares. The style names the toolbar kind; every
		 * kind here ("material") shows an Up button.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			// Other activities have no parent list, so they never count as reachable.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				// The activity's own class is skipped, so a screen never counts itself as its
				// parent.
				if (!name.equals(activity.getClass().getName()) && isReachable(activity, name)) {
					return true;
				}
			}
			return false;
		}

		static boolean isReachable(Activity activity, String className) {
			try {
				// getActivityInfo throws NameNotFoundException when the manifest declares no
				// activity of that class name.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
				return true;
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
