/*
 * Opens the second screen the same way as the menu: portrait dimensions come from the display
 * metrics, the title bar and status bar are hidden, and then the main3 layout's DragView receives
 * the width, height and this activity.
 */
package com.fenvonix.Drag;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class Drag3 extends Activity {
    
	DragView myView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int nW, nH;
		if( dm.widthPixels > dm.heightPixels )
		{
			nW = dm.heightPixels;
			nH = dm.widthPixels;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			nW = dm.widthPixels;
			nH = dm.heightPixels;
		}
		 
		/*以下两行代码为：隐藏标题栏和状态栏*/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.main3);
	    myView = findViewById(R.id.myDrag);
	    // SetWH runs after setContentView, because findViewById only finds the view once the
	    // layout has been inflated.
	    myView.SetWH(nW, nH,this);
	    
    }
    
    
}
