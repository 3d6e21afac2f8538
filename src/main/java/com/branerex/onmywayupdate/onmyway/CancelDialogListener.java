/*
 * Dialog button listener that cancels its dialog whichever button is pressed; it holds the
 * ChooseActivity it was created for.
 */
package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener{
	final ChooseActivity chooseActivity;

    CancelDialogListener(ChooseActivity chooseActivity) {
         this.chooseActivity = chooseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
           dialog.cancel();      
    }
}
