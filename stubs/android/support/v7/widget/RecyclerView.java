// Stand-in for the support library's android.support.v7.widget.RecyclerView: a FrameLayout holding
// a vertical android.widget.ListView, whose rows are created and bound through the
// RecyclerView.Adapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {

	public static final int NO_POSITION = -1;

	final ListView listView;
	private Adapter adapter;
	private AdapterBridge bridge;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** A size hint for the real widget; rows here are laid out by the ListView either way. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	/**
	 * Only a LinearLayoutManager is accepted here and null throws, unlike the support library,
	 * where any LayoutManager or null may be set.
	 */
	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.bridges.remove(bridge);
		this.adapter = adapter;
		if (adapter == null) {
			bridge = null;
			listView.setAdapter(null);
			return;
		}
		bridge = new AdapterBridge(adapter);
		adapter.bridges.add(bridge);
		listView.setAdapter(bridge);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/** Feeds the ListView from a RecyclerView.Adapter, keeping each row's ViewHolder. */
	private final class AdapterBridge extends BaseAdapter {
		private final Adapter<ViewHolder> adapter;
		private final WeakHashMap<View, ViewHolder> holders = new WeakHashMap<>();

		@SuppressWarnings("unchecked")
		AdapterBridge(Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return adapter.getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = adapter.getItemViewType(position);
			ViewHolder holder = convertView == null ? null : holders.get(convertView);
			if (holder == null || holder.itemViewType != type) {
				holder = adapter.onCreateViewHolder(RecyclerView.this, type);
				holder.itemViewType = type;
				holders.put(holder.itemView, holder);
			}
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		final List<BaseAdapter> bridges = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/** Redraws every list showing this adapter. */
		public final void notifyDataSetChanged() {
			for (BaseAdapter bridge : new ArrayList<>(bridges))
				bridge.notifyDataSetChanged();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;
		int itemViewType;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The adapter position this row was last bound to, or NO_POSITION before binding. */
		public final int getAdapterPosition() {
			// After notifyDataSetChanged this stub still gives the last bound position, whereas
			// the support library gives NO_POSITION until the next layout.
			return position;
		}
	}
}
