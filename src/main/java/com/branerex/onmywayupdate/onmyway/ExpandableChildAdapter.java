/*
 * Backs a two-level text list: group headers come from groups in order, and each group's rows come
 * from the list that children maps that group's name to. Every header and row is one platform text
 * layout whose text1 view gets the string, and views handed back for reuse are refilled rather
 * than inflated again.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Shows each group of CollapsableTest with the entries that children holds under its name.
 */
class ExpandableChildAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final List<String> groups;
	/**
	 * Keyed by group name, so every name in groups needs an entry; a missing one makes get return
	 * null and the count or child lookup throw NullPointerException. Both collections are the
	 * caller's own objects, held without copying.
	 */
	private final HashMap<String, List<String>> children;

	ExpandableChildAdapter(Context context, List<String> groups, HashMap<String, List<String>> children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child ids repeat across groups (the first row of every group is 0), which fits hasStableIds
	 * answering false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return textView(android.R.layout.simple_expandable_list_item_1, (String) getGroup(groupPosition), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return textView(android.R.layout.simple_list_item_1, (String) getChild(groupPosition, childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A recycled convertView keeps its layout, so it must hold android.R.id.text1; both platform
	 * layouts passed in here do.
	 */
	private View textView(int layout, String text, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(text);
		return view;
	}
}
