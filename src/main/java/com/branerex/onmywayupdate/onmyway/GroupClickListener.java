package com.branerex.onmywayupdate.onmyway;

import android.view.View;
import android.widget.ExpandableListView;

class GroupClickListener implements ExpandableListView.OnGroupClickListener {
  final CollapsableTest collapsableTest;

  GroupClickListener(CollapsableTest collapsableTest) {
    this.collapsableTest = collapsableTest;
  }

  /**
   * Returning false keeps the list's default expand and collapse handling.
   */
  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    return false;
  }
}
