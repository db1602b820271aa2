/*
 * Shows the chain of open groups, one indented row per level, from the groupid array. The public
 * maps groupMap (group id to its path) and groupNameMap (id to name) are filled from outside;
 * setParent only reads them. Callers use getParent to learn which group to open when a path row is
 * tapped.
 */
package com.dalriria.agent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

// Список открытых групп: путь от верхней группы до текущей, по строке на группу
public final class OpenGroupAdapter extends BaseAdapter {
	public HashMap<Integer, int[]> groupMap = new HashMap<Integer, int[]>();
	public HashMap<Integer, CharSequence> groupNameMap = new HashMap<Integer, CharSequence>();
	public int[] groupid = new int[] {};
	private final Context context;
	private final boolean widelines;

	public OpenGroupAdapter(Context context, boolean widelines) {
		this.context = context;
		this.widelines = widelines;
	}

	// открыть группу: путь до неё берется из groupMap
	public void setParent(int parent) {
		int[] path = groupMap.get(parent);
		// An id with no stored path gives an empty array, which hides every path row.
		groupid = (path == null) ? new int[] {} : path;
		notifyDataSetChanged();
	}

	// группа, которая откроется при нажатии на строку пути: та, что выше нажатой
	public int getParent(int position) {
		// Example: with groupid {100, 200}, tapping row 1 returns 100 and tapping row 0 returns
		// TOP_PARENT_ID.
		return (position > 0) ? groupid[position - 1] : Common.TOP_PARENT_ID;
	}

	@Override
	public int getCount() {
		return groupid.length;
	}

	@Override
	public Object getItem(int position) {
		return groupNameMap.get(groupid[position]);
	}

	@Override
	public long getItemId(int position) {
		return groupid[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (convertView == null) ? new TextView(context) : (TextView) convertView;
		int padding = widelines ? 12 : 4;
		// The indent grows by 20 px per level: row 2 gets a left padding of 50.
		textView.setPadding(10 + 20 * position, padding, 4, padding);
		textView.setTextSize(Common.mainTextSize);
		textView.setBackgroundResource(R.drawable.listfon);
		textView.setText(groupNameMap.get(groupid[position]));
		return textView;
	}
}
