package com.branerex.onmywayupdate.onmyway;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener{
	final ChooseActivity chooseActivity;

    CancelDialogListener(ChooseActivity mainActivity) {
         this.chooseActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
           dialog.cancel();      
    }
}
