package velbetor.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Adapter whose rows are built in code: each row inflates layoutId, keeps the view mainId as
 * ViewHolder.main and the row's own views in ViewHolder.v. The holder is the row's tag.
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int layoutId, mainId;

	public static class ViewHolder {
		public FrameLayout main;
		public View[] v;
	}

	public MyBaseAdapter(Context context, int layoutId, int mainId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutId = layoutId;
		this.mainId = mainId;
	}

	/** Builds the views of a new row into holder.v; called once a row. */
	public abstract void myView_create(ViewHolder holder, int position);

	/** Fills the row's views for position; called on every bind. */
	public abstract void myView_setting(ViewHolder holder, int position);

	@Override
	public Object getItem(int position) {
		// The item and its id are just the position; getCount is left to the subclass.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The row is inflated with the parent for its layout params but not attached; the list
			// adds the row itself.
			convertView = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.main = (FrameLayout) convertView.findViewById(mainId);
			// This position is only the first one the row shows. Recycled rows get their other
			// positions through myView_setting.
			myView_create(holder, position);
			convertView.setTag(holder);
		} else holder = (ViewHolder) convertView.getTag();
		myView_setting(holder, position);
		return convertView;
	}
}
