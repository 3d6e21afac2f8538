package com.branerex.onmywayupdate.onmyway;

import android.widget.ExpandableListView;
import android.widget.Toast;

class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
  final CollapsableTest collapsableTest;

  GroupCollapseListener(CollapsableTest collapsableTest) {
    this.collapsableTest = collapsableTest;
  }

  @Override
  public void onGroupCollapse(int groupPosition) {
    // groupPosition indexes CollapsableTest.groups, and a short toast names the collapsed group.
    Toast.makeText(collapsableTest.getApplicationContext(),
        collapsableTest.groups.get(groupPosition) + " Collapsed",
        Toast.LENGTH_SHORT).show();
  }
}
