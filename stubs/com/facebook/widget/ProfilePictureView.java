// Stand-in for the Facebook SDK 3 sign-in service (not available here): the profile picture shows
// as a plain grey square.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.GRAY);
    }

    public void setCropped(boolean cropped) {
    }

    public void setProfileId(String profileId) {
    }
}
