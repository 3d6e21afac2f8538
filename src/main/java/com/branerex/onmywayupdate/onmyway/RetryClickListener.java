/*
 * Dialog button listener that retries by calling registerUser on the activity held by the given
 * CheckUserHandler.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
  final CheckUserHandler handler;

  RetryClickListener(CheckUserHandler handler) {
    this.handler = handler;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int id) {
    handler.chooseActivity.registerUser();
  }
}
