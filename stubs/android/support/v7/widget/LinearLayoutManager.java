// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager (vertical only):
// scrolls and reads the ListView inside the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {

	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	/** Brings the row into view (at the top) unless it is already fully visible. */
	public void scrollToPosition(int position) {
		// Unattached, the stub drops the position; the support class applies it at the next
		// layout.
		if (recyclerView == null)
			return;
		ListView list = recyclerView.listView;
		int first = list.getFirstVisiblePosition();
		int index = position - first;
		if (index >= 0 && index < list.getChildCount() && fullyVisible(list, list.getChildAt(index)))
			return;
		list.setSelection(position);
	}

	/** The adapter position of the first row shown whole, or -1 when there is none. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null)
			return RecyclerView.NO_POSITION;
		ListView list = recyclerView.listView;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (fullyVisible(list, list.getChildAt(i)))
				return list.getFirstVisiblePosition() + i;
		}
		return RecyclerView.NO_POSITION;
	}

	private static boolean fullyVisible(ListView list, View child) {
		return child.getTop() >= list.getPaddingTop()
				&& child.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
