/*
 * Binds a list of DeviceItem entries to list rows, writing each item's name and MAC address into
 * two TextViews whose view ids are supplied at construction. getView reuses a recycled row when
 * one is handed in, and otherwise inflates the row layout inside a new LinearLayout. set replaces
 * an entry and refreshes the list; get reads an entry directly.
 */
package com.dorrobex.moduleSmartLock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {
	private int resource;
	private List<DeviceItem> items;
	private int resDevName;
	private int resDevMac;

	public DeviceListAdapter(Context context, int resource, List<DeviceItem> items,
                             int resDevName, int resDevMac) {
		super(context, resource, items);
		this.resource = resource;
		this.items       = items;
		this.resDevName  = resDevName;
		this.resDevMac   = resDevMac;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;
		DeviceItem item = getItem(position);

		// The inflated row is wrapped in a LinearLayout, which is why a recycled row can be cast
		// back to LinearLayout below.
		if (convertView == null) {
			itemView = new LinearLayout(getContext());
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(resource, itemView, true);
		}
		else {
			itemView = (LinearLayout) convertView;
		}

		// 設定裝置名稱與MAC位址
		TextView textDevName = itemView.findViewById(resDevName);
		textDevName.setText(item.getName());

		TextView textDevMac = itemView.findViewById(resDevMac);
		textDevMac.setText(item.getMac());
		return itemView;
	}

	// 替換項目
	public void set(int index, DeviceItem item) {
		// An index outside the list is ignored without notice, whereas get performs no such check
		// and passes the index straight to the list.
		if (index >= 0 && index < items.size()) {
			items.set(index, item);
			notifyDataSetChanged();
		}
	}

	// 取得項目
	public DeviceItem get(int index) {
		return items.get(index);
	}
}
