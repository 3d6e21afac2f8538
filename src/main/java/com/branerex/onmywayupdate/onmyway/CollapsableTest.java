/*
 * Shows a test screen with an ExpandableListView holding three groups of field labels for the
 * user, payment and car. initData builds the group titles and a map from each title to its child
 * labels. ExpandableChildAdapter then reads both. Group clicks, expand, collapse and child clicks
 * each go to their own listener class, which is given this activity.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollapsableTest extends Activity {

	ExpandableListView listView;
	List<String> groups;
	HashMap<String,List<String>> children;
	ExpandableChildAdapter adapter;
	
	/**
	 * Children are keyed by the group title string, so titles must stay unique or one group's list
	 * would overwrite another.
	 */
	private void initData(){
		groups = new ArrayList<String>();
		children = new HashMap<String,List<String>>();
		
		groups.add("You:");
		groups.add("Payment:");
		groups.add("Car:");

		List<String> person = new ArrayList<String>();
		person.add("Name:");
		person.add("Address");
		person.add("Address:");
		person.add("Phone:");
		person.add("Email:");

		List<String> payment = new ArrayList<String>();
		payment.add("Card:");
		payment.add("Expiry:");
		payment.add("CVC:");

		List<String> car = new ArrayList<String>();
		car.add("Make:");
		car.add("Model:");
		car.add("Color:");
		car.add("Year:");
		car.add("License:");
		car.add("Insurance Company:");
		
		children.put(groups.get(0), person);
		children.put(groups.get(1), payment);
		children.put(groups.get(2), car);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collapsable_test);
        listView = (ExpandableListView) findViewById(R.id.lvExp);
        // Must run before the adapter is built, since the adapter receives these lists.
        initData();
        adapter = new ExpandableChildAdapter(this, groups, children);
        listView.setAdapter(adapter);
        
        //to Collapse and Expand the List
        listView.setOnGroupClickListener(new GroupClickListener(this));
        listView.setOnGroupExpandListener(new GroupExpandListener(this));
        listView.setOnGroupCollapseListener(new GroupCollapseListener(this));
        listView.setOnChildClickListener(new ChildClickListener(this));
	}
}
