/*
 * Menu view: SetWH paints the background into a screen-sized bitmap and scales three touch
 * rectangles, onDraw copies that bitmap to the screen, and a touch inside a rectangle posts menu
 * number 1, 2 or 3 through RefreshHandler. After 50 ms the handler calls UpData, which forwards
 * the number to Drag.DoMenu and clears the matching flag. SetWH must run before the view draws or
 * is touched, because the bitmap and the activity are only set there.
 */
package com.fenvonix.Drag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MainView extends View {
	
	
	public MainView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	
	private Drag myAct;   //声明窗口
	private Bitmap myBit;
	private int tx,ty; //文字显示的x, y坐标
	
	
	private RefreshHandler myTimer = new RefreshHandler();  //延时执行菜单动作
	
	//声明得分
	public int T0TotalScore, T1TotalScore, T2TotalScore, T3TotalScore, T4TotalScore;
	
	//菜单按钮区域（以320x480为基准，SetWH中按屏幕缩放）
	private Rect rstHelp = new Rect(95,255,225,300);	
	private Rect rstStart = new Rect(95,204,225,250);
	private Rect rstExit = new Rect(95,308,225,353);

	
	Paint myPaint = new Paint();
	private Paint MenuPaint = new Paint();
	
	private int m_nScreenWidth = 480;
	private int m_nScreenHeight = 320;
	
	private boolean bM1 = false;
	private boolean bM2 = false;
	
	public void UpData(int nFlag) //UpData()更新
	{
		myAct.DoMenu(nFlag);
		if( nFlag == 2) bM2 = false;
		if( nFlag == 1) bM1 = false;
	}
	
	
	
	public void SetWH(int nW, int nH,Drag act)
	{
		myAct = act;
		final Resources r = this.getContext().getResources();      //用于贴图
		m_nScreenWidth = nW;
		m_nScreenHeight = nH;
		
		myPaint.setARGB(255,255,255,255);
		myPaint.setAntiAlias(true);
		// Text size scales with height from 16 at 480 pixels; a height of 800 gives 800*16/480 =
		// 26.
		myPaint.setTextSize(m_nScreenHeight * 16 / 480);
		
		MenuPaint.setARGB(176,0,0,255);
		
		tx = m_nScreenWidth * 75 / 320;
		ty = m_nScreenHeight * 460 / 480;
		
		myBit = Bitmap.createBitmap(m_nScreenWidth, m_nScreenHeight, Bitmap.Config.ARGB_8888); //建一张空图
		Canvas can = new Canvas(myBit);  //bitmap->canvas
		
		Drawable dra = r.getDrawable(R.drawable.back);
		dra.setBounds(0,0,m_nScreenWidth,m_nScreenHeight);
		dra.draw(can);
		
		
		// Rectangles are stored for a 320x480 screen and scaled in place, so each call to SetWH
		// scales them again; for width 480, rstHelp.left becomes 95*480/320 = 142, multiplying
		// before dividing to keep integer precision.
		rstHelp.left = rstHelp.left * m_nScreenWidth / 320;
		rstHelp.right = rstHelp.right * m_nScreenWidth / 320;
		rstHelp.top = rstHelp.top * m_nScreenHeight / 480;
		rstHelp.bottom = rstHelp.bottom * m_nScreenHeight / 480;
		
		rstStart.left = rstStart.left * m_nScreenWidth / 320;
		rstStart.right = rstStart.right * m_nScreenWidth / 320;
		rstStart.top = rstStart.top * m_nScreenHeight / 480;
		rstStart.bottom = rstStart.bottom * m_nScreenHeight / 480;
		
		rstExit.left = rstExit.left * m_nScreenWidth / 320;
		rstExit.right = rstExit.right * m_nScreenWidth / 320;
		rstExit.top = rstExit.top * m_nScreenHeight / 480;
		rstExit.bottom = rstExit.bottom * m_nScreenHeight / 480;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(myBit, 0, 0, null);
		// bM2 keeps the loading text on screen between the Start tap and UpData clearing it.
		if(bM2) canvas.drawText("Now,Loading Game...",tx, ty, myPaint);
		
	}
	
	//触摸反应
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only a press acts; returning true for every event keeps later moves and releases coming
		// to this view.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			
			
				int xx = (int)event.getX();
				int yy = (int)event.getY();

				if(rstHelp.contains(xx, yy)){
				
				bM1 = true;

				invalidate(); //强制界面重绘
				myTimer.sleep(50,1);
			
			}else if(rstStart.contains(xx, yy)){

				bM2 = true;
				invalidate(); //强制界面重绘
				myTimer.sleep(50,2);
			
			}else if(rstExit.contains(xx, yy)){
				
				invalidate();
				myTimer.sleep(50,3);
			  
				
			}
			
			
		}
		return true; //让系统不再管理这个消息
	}
	
	//RefreshHandler用来延时处理菜单选择
	class RefreshHandler extends Handler{

		@Override
		public void handleMessage(Message msg){  	
			MainView.this.UpData(msg.what);  //调用Updata()函数
		}
	
		
		public void sleep(int delayMillis,int nWhat){  //定时器清空并定制间隔发送信息
			// Dropping any pending message for the same item means repeated taps within 50 ms fire
			// the menu action once.
			this.removeMessages(nWhat);
			sendMessageDelayed(obtainMessage(nWhat),delayMillis); //what为菜单项编号
		}
	}
}
