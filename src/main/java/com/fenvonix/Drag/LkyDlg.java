/*
 * Dialog that shows a message as its title and closes on the back key, on a touch outside, or on
 * any touch event delivered to it.
 */
package com.fenvonix.Drag;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

public class LkyDlg extends Dialog{

	/*构造函数
	 * super()是实现：子类调用父类构造方法
	 * */
	public LkyDlg(Context context) {
		super(context);
		setCancelable(true); //可以用“返回键”取消
		setCanceledOnTouchOutside(true); //触摸对话框外部可取消
	}
	
	//onTouchEvent是捕获触摸消息
	public boolean onTouchEvent(MotionEvent event){
		dismiss();
		return true;
	}
	
	public void Msg(String str){
		setTitle(str);  //以标题显示消息
		show();
	}

}
