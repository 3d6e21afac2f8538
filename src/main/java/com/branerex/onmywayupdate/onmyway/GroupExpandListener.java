package com.branerex.onmywayupdate.onmyway;

import android.widget.ExpandableListView;
import android.widget.Toast;

class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
  final CollapsableTest collapsableTest;

  GroupExpandListener(CollapsableTest collapsableTest) {
    this.collapsableTest = collapsableTest;
  }

  @Override
  public void onGroupExpand(int groupPosition) {
    // groupPosition indexes CollapsableTest.groups, and the group's name is shown in the toast.
    Toast.makeText(collapsableTest.getApplicationContext(),
        collapsableTest.groups.get(groupPosition) + " Expanded",
        Toast.LENGTH_SHORT).show();
  }
}
