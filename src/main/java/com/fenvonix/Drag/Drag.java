/*
 * Hosts the menu screen full-screen in portrait, hands MainView its portrait width and height, and
 * then carries out the menu choices MainView sends back through DoMenu.
 */
package com.fenvonix.Drag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class Drag extends Activity {
	MainView myView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int nW, nH;
		// A landscape reading is swapped so that width is the shorter side; for example, 800x480
		// gives nW=480 and nH=800, which matches the portrait orientation requested here.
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
		 
		// These window requests come before setContentView, which Android requires for the title
		// feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.main);
	    myView = findViewById(R.id.myMain);
	    myView.SetWH(nW, nH,this);
    }
    
    public void DoMenu(int nFlag)
    {
		switch (nFlag) {
			case 1:
				break;
				
			case 2:
				{   	
					/*切换到另一个Activity下去*/
					 Intent intent = new Intent();
					 intent.setClassName("com.fenvonix.Drag","com.fenvonix.Drag.Drag3");
					 startActivity(intent);
					break;
				}
			case 3:
				{
					//退出游戏
					finish();
			
				}
		}
    }
}
