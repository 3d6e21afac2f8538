/*
 * Shows a short toast naming the clicked child and its group, reading the group name from
 * CollapsableTest.groups and the child from the children map keyed by that name.
 */
package com.branerex.onmywayupdate.onmyway;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

class ChildClickListener implements ExpandableListView.OnChildClickListener {
  final CollapsableTest collapsableTest;

  ChildClickListener(CollapsableTest collapsableTest) {
    this.collapsableTest = collapsableTest;
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    Toast.makeText(
        collapsableTest.getApplicationContext(),
        collapsableTest.groups.get(groupPosition) + " : "
            + collapsableTest.children.get(
            collapsableTest.groups.get(groupPosition)).get(
            childPosition), Toast.LENGTH_SHORT).show();
    // Returning false leaves the click unconsumed, so the list's default handling still runs.
    return false;
  }
}
