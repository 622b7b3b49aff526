/*
 * Opens a fixed address with an ACTION_VIEW intent started from the given activity, letting the
 * system choose which app displays it.
 */
package com.pelrono.shroksnews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ToolMenu {
    private String mURL;
    private Activity mActivity;
    public ToolMenu(Activity mActivity,String mURL) {
        this.mURL=mURL;
        this.mActivity=mActivity;
    }
    public void OpenMenu(){
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(mURL)));
    }
}
