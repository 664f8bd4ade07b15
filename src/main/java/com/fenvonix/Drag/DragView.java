/*
 * Runs a falling-ball matching game on a SurfaceView: a tap in the play area moves a launcher, and
 * the current ball drops from it into a hexagonal grid, rolls down through empty cells, and groups
 * of three or more same-colored balls are cleared for points. Two loops share the view's fields.
 * RefreshHandler calls UpData about every 50 ms on the thread that created the view to advance a
 * row timer and a ball step machine, while run() redraws the surface about every 100 ms on its own
 * thread through DrawFace. onSizeChanged must reach SetWH2 before play, since it scales the
 * 320x480 layout, builds the sprites and starts the first game. When the timer fills, the field
 * loses a row; a ball left in a lost row, or one landing beyond the last row, ends the game, and
 * clearing every ball moves on to the next stage.
 */
package com.fenvonix.Drag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class DragView extends SurfaceView
	implements SurfaceHolder.Callback,Runnable{

	/**
	 * Activity closed on loss or exit taps; only SetWH assigns it.
	 */
	private Drag3 myAct;

	private Thread DraThread;
	private SurfaceHolder myFace;
	private RefreshHandler myTimer = new RefreshHandler();

	/**
	 * Percent of the current row timer used; DrawFace turns it into the height of the time bar.
	 */
	private int CurPro;

	private Bitmap myBit;
	/**
	 * ppBit holds the 8 ball colors side by side and diBit the 10 digits, each cut out by index
	 * times cell width.
	 */
	private Bitmap ppBit;
	private Bitmap diBit;
	private Bitmap barBit;
	private Bitmap taiBit;
	private Bitmap j1Bit,j2Bit;

	private int m_nTotal;
	private int m_nStage;
	/**
	 * 0 while playing, 1 after a loss, 2 after a stage is cleared; onTouchEvent branches on it.
	 */
	private int m_nStatus;
	/**
	 * Timer ticks allowed per row (m_nSecMax) and ticks counted so far (m_nSecCnt).
	 */
	private int m_nSecMax;
	private int m_nSecCnt;

	private int nProX;
	private int nProY;
	private int m_nProWidth;
	private int m_nProHeight;

	private int m_nPPWidth,m_nPPHeight;
	private int m_nDigWidth,m_nDigHeight;
	private int m_nDigLeft,m_nDigTop;
	private int m_nDigDis;
	private int nBarX,nBarY;
	private int m_nJx,m_nJy,m_nQx,m_nQy;
	private int nJWidth,nJHeight;
	private int nTaiWidth,nTaiHeight;
	private int nStageX,nStageY;
	private int nNextBall,m_nBallNum;
	/**
	 * Phase of the current ball: 1 aim, 2 fall, 3 roll, 4 match check, 5 remove, 6 settle.
	 */
	private int m_nBallStep;
	private int m_nDropY,m_nDstJx;
	private int m_nDropRow,m_nDropCol;
	/**
	 * Side flag 1 means the ball landed up-right of the ball it hit and rolls down-right; 2 is the
	 * mirror; 0 means no ball was hit. RowNum counts the rows still in the field, starting at 10.
	 */
	private int m_nSideFlag,RowNum;
	private int nNextX,nNextY;
	private int nJMoveDis,nBallMoveDis;

	private int m_nScreenHeight;
	private int m_nScreenWidth;
	
	/**
	 * Value below 8 is a ball color and 10 is an empty cell; row 0 is drawn at the bottom, and odd
	 * rows sit half a ball to the right.
	 */
	private int[][] myMap = new int[11][7];
	/**
	 * Seven score digits, most significant first, filled by ScoToImg.
	 */
	private int[] myScore = new int[ 7];
	/**
	 * Distinct colors still on the board, gathered by NewBall for picking the next ball.
	 */
	private int[] myRnd = new int[8];
	/**
	 * Cells marked by GetHide; they must be cleared before each new search.
	 */
	private boolean[][] bFind = new boolean[10][7];
	private Paint myPaint = new Paint();

	/**
	 * Both rects are in 320x480 design coordinates until SetWH2 scales them to the screen.
	 */
	private Rect rstExit = new Rect(269,418,320,480);

	private Rect rstGame = new Rect(0,53,270,480);
	private boolean bEnDrop,bPause;

	private SoundPool mySound = new SoundPool(5,AudioManager.STREAM_MUSIC,0);
	private int sndClick,sndMo,sndWin;

	/**
	 * g_bShouldLoad makes the next onSizeChanged run SetWH2; g_bLkyOne keeps the notice screen up
	 * until the first tap.
	 */
	private boolean g_bShouldLoad = true;
    private boolean g_bLkyOne = true;

	/**
	 * Read by the render thread and written by surface callbacks, so it is volatile.
	 */
	private volatile boolean m_bRun;
	private boolean m_bShowFlag;
	private boolean bTimerEn;

	private LkyDlg myDlg;
	/**
	 * Time at which run() may draw the next frame.
	 */
	private long lastTime;

	/**
	 * Registering the callback means the loops start only in surfaceCreated; the three sound ids
	 * are kept for PlaySou.
	 */
	public DragView(Context context, AttributeSet attr){
		super(context, attr);
		g_bShouldLoad = true;
		m_bRun = false;
		m_bShowFlag = false;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
		myDlg = new LkyDlg(context);
		sndClick = mySound.load(context,R.raw.click,1);
		sndMo = mySound.load(context,R.raw.mo,1);
		sndWin = mySound.load(context,R.raw.start,1);
	}

	  /**
	   * Advances the game by one tick; it returns early while paused, with the timer off, or once
	   * the game is lost or won. The row timer runs first, then one step of the ball machine.
	   */
	  private void UpData(int nFlag){

		    if(this.bPause) return;
  		    if(!this.bTimerEn) return;
		    if(m_nStatus != 0) return;

		    m_nSecCnt++;
		    // With m_nSecMax 1150 and m_nSecCnt 575, CurPro is 50.
		    CurPro = m_nSecCnt*100/m_nSecMax;

		    // When the timer overruns, the field shrinks by one row; any ball left in rows RowNum
		    // to 9 loses the game.
		    if(m_nSecCnt>m_nSecMax){
		      m_nSecCnt = 0; 
		      RowNum--;
		      CurPro = 0;
		      boolean bTemp = false;
		      for(int i=RowNum;i<10;i++){
		    	 for(int j=0;j<7;j++){
		    		 if(myMap[i][j]<8){
		                bTemp = true;
		                break;
		    		 }
		         }
		    	 if(bTemp) break;
		      }
		      if(bTemp){
		        m_nStatus = 1;
		        myDlg.Msg("Sorry，You lose.");
		        PlaySou(3);
		        return;
		      }
		    }

            // The launcher steps toward m_nDstJx and is clamped so it never overshoots; on a
            // 320-wide screen, moving from 135 to 252 at 10 px per tick takes 12 ticks.
            if(m_nBallStep == 1){
        		if(m_nJx>m_nDstJx){
        			m_nJx = m_nJx - nJMoveDis;
        			if(m_nJx<m_nDstJx) m_nJx = m_nDstJx;
        			m_nQx = m_nJx;
        		}
        		else if(m_nJx<m_nDstJx){
        			m_nJx = m_nJx + nJMoveDis;
        			if(m_nJx>m_nDstJx) m_nJx = m_nDstJx;
        			m_nQx = m_nJx;
        		}
        		else if(bEnDrop){
        			bEnDrop = false;
        			m_nDropY = GetDropY(m_nQx);
        			m_nBallStep = 2;
        		}
            }
            else if(m_nBallStep == 2){
        		// Screen y grows downward, so the ball falls until it passes the landing y from
        		// GetDropY.
        		m_nQy = m_nQy + nBallMoveDis;
        		// On landing, the column is moved to the neighbor the side flag points at, which
        		// depends on row parity: with flag 1 and an even drop row the column goes up by
        		// one.
        		if(m_nQy > m_nDropY){
         	        if(m_nSideFlag == 1){
        				if(m_nDropRow % 2 == 0)
        					m_nDropCol++;
        			}
        			else if(m_nSideFlag == 2){
        				if(m_nDropRow % 2 !=0)
        					m_nDropCol--;
        			}
        			if(m_nDropCol<0) m_nDropCol = 0;
        			if(m_nDropCol>6) m_nDropCol = 6;
        			// The ball now lives in myMap; DrawFace stops drawing it as a moving ball from
        			// step 3 on.
        			myMap[m_nDropRow][m_nDropCol] = m_nBallNum;
        			m_nQy = m_nDropY;
        			PlaySou(1);
        			m_nBallStep = 3;
        		}
            }
        	else if(m_nBallStep == 3){
        		// Rolls the ball down one row per tick until the cell diagonally below is taken,
        		// the edge is reached, or it reaches row 0.
        		boolean bEnd = false;
        		int nTemp=0;
        		if(m_nSideFlag == 1){
        			if(m_nDropRow>-1){
        				// The down-right neighbor is at column +1 from an odd row and at the same
        				// column from an even row.
        				nTemp = m_nDropRow % 2;
        				if(m_nDropCol+nTemp<7){
        					if(myMap[m_nDropRow-1][m_nDropCol+nTemp]<8)
        						bEnd = true;
        				}
        				else if(m_nDropCol+nTemp>6)
        					bEnd = true;
        			}
        			if(bEnd)
        				m_nBallStep = 4;
        			else{
        				// Empties the old cell before writing the new one, so the ball is never in
        				// two cells.
        				myMap[m_nDropRow][m_nDropCol]=10;
        				m_nDropRow--;
        				m_nDropCol = m_nDropCol+nTemp;
        				myMap[m_nDropRow][m_nDropCol]=m_nBallNum;
        				if(m_nDropRow<1)
        					m_nBallStep = 4;
        			}
        		}
        		else if(m_nSideFlag == 2){
        			if(m_nDropRow>-1){
        				// Mirror case: the down-left neighbor is at column -1 from an even row and
        				// at the same column from an odd row.
        				nTemp = (m_nDropRow + 1) % 2;
        				if(m_nDropCol-nTemp>-1){
        					if(myMap[m_nDropRow-1][m_nDropCol-nTemp]<8)
        						bEnd = true;
        				}
        				else if(m_nDropCol-nTemp==-1)
        					bEnd = true;

        			}
        			if(bEnd)
        				m_nBallStep = 4;
        			else {
          				myMap[m_nDropRow][m_nDropCol] = 10;
        				m_nDropRow--;
        				m_nDropCol = m_nDropCol - nTemp;
        				myMap[m_nDropRow][m_nDropCol] = m_nBallNum;
        				if(m_nDropRow<1)
        					m_nBallStep = 4;
        			}
        		}
        		else if(m_nSideFlag == 0){
        			// Flag 0 only comes from GetDropY finding no ball in any row, which puts the
        			// drop row at 0.
        			myMap[m_nDropRow][m_nDropCol] = m_nBallNum;
        			if(m_nDropRow<1)
        				m_nBallStep = 4;
        		}
        	}
        	else if(m_nBallStep == 4){
        		// A drop row equal to RowNum means the ball stopped in the first row past the
        		// field, which loses the game.
        		if(m_nDropRow != RowNum){
	          		for(int i=0;i<10;i++){
	        			for(int j=0;j<7;j++)
	        				bFind[i][j] = false;
	        		}

        			// The count includes the ball itself, so three or more connected balls of one
        			// color are removed.
        			if(GetHide(m_nDropRow,m_nDropCol) > 2){
            			m_nBallStep = 5;
            			return;
            		}
        			NewBall();
        		}
        		else {
        			m_nStatus = 1;
        			myDlg.Msg("抱歉，你失败了.");
        			PlaySou(3);
        		}
        	}
        	else if(m_nBallStep == 5){
        		// Removes every cell marked by the last GetHide, 10 points each: four balls add
        		// 40.
        		PlaySou(2);
        		for(int i=0;i<10;i++){
    	        	for(int j=0;j<7;j++){
    	        		if(bFind[i][j]){
    	        			myMap[i][j] = 10;
    	        			m_nTotal += 10;
    	        			ScoToImg(m_nTotal);
    	        		}
    	        	}
        		}
	        	m_nBallStep = 6;
        	}
        	else if(m_nBallStep == 6){
        		// Lets at most one ball per tick fall one row into an empty cell below, trying odd
        		// rows from the top first, then even rows; row 0 never moves.
        		int nDstRow=0,nDstCol=0;
        		boolean bMoved = false;
        		// From an odd row it tries straight below, then below and to the right.
        		for(int i=9;i>0;i-=2){
        			for(int j=0;j<7;j++){
        				if(myMap[i][j]<8){
        					nDstRow = i - 1;
        					nDstCol = j;
        					if(myMap[nDstRow][nDstCol]==10){
        						myMap[nDstRow][nDstCol] = myMap[i][j];
        						myMap[i][j] = 10;
        						bMoved = true;
        						break;
        					}
        					nDstCol = j+1;
        					if(nDstCol<7){
        						if(myMap[nDstRow][nDstCol]==10){
        							myMap[nDstRow][nDstCol] = myMap[i][j];
        							myMap[i][j] = 10;
        							bMoved = true;
        							break;
        						}
        					}
        				}
        			}
        		    if(bMoved) break;
        		}
        		if(!bMoved){
        			// From an even row it tries straight below, then below and to the left.
        			for(int i=8;i>0;i-=2){
            			for(int j=0;j<7;j++){
            				if(myMap[i][j]<8){
            					nDstRow = i - 1;
            					nDstCol = j;
            					if(myMap[nDstRow][nDstCol]==10){
            						myMap[nDstRow][nDstCol] = myMap[i][j];
            						myMap[i][j] = 10;
            						bMoved = true;
            						break;
            					}
            					nDstCol = j-1;
            					if(nDstCol>-1){
            						if(myMap[nDstRow][nDstCol]==10){
            							myMap[nDstRow][nDstCol] = myMap[i][j];
            							myMap[i][j] = 10;
            							bMoved = true;
            							break;
            						}
            					}
            				}
            			}
            		    if(bMoved) break;
            		}
        		}
        		if(bMoved){
	          		for(int i=0;i<10;i++){
	        			for(int j=0;j<7;j++)
	        				bFind[i][j] = false;
	        		}
        			// A moved ball can form a new group, which chains back to step 5; otherwise
        			// step 6 repeats next tick until nothing moves.
        			if(GetHide(nDstRow,nDstCol) > 2)
            			m_nBallStep = 5;
        		}
        		else {
	        		//下，燎原而下
        			NewBall();
        		}
        	}
	  }

	@Override
	public void surfaceChanged(SurfaceHolder holder, 
			int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // Starts the render thread and the first timer tick.
        myFace = holder;
        m_bShowFlag = true;
        bPause = false;
        m_bRun = true;
        DraThread = new Thread(this);
        DraThread.start();
        myTimer.sleep(50,1);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        bPause = true;
        m_bShowFlag = false;
        m_bRun = false;
        // Dropping the pending tick stops UpData, and the join keeps the render thread from
        // drawing after the surface is gone.
        myTimer.removeMessages(1);
        try {
            DraThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void run(){
		long lTemp;
        while(m_bRun){
           lTemp = System.currentTimeMillis();
           // Frames are spaced 100 ms apart, about 10 per second; lastTime starts at 0, so the
           // first frame is drawn at once.
           if(lTemp > lastTime ){
              lastTime = lTemp + 100;
              if(m_bShowFlag){
	              Canvas c = null;
	               try{
	            	  c = myFace.lockCanvas(null);
				      if (c!=null) synchronized(myFace){
				    	DrawFace(c);
				      }
		           }
		           finally {
		              // lockCanvas can return null when the surface is gone. In that case there is
		              // nothing to draw or post.
		              if (c!=null) {
		        	    myFace.unlockCanvasAndPost(c);
		              }
		           }
               }
               // Sleeps for what is left of the 100 ms slot after drawing.
               lTemp = System.currentTimeMillis();
               if(lastTime > lTemp){
                  try {
            	           Thread.sleep(lastTime-lTemp);
                  } catch (InterruptedException e) {
        	              e.printStackTrace();
                  }
               }
           }
        }
    }

	/**
	 * Draws the game when the notice screen is off, otherwise a black screen with text lines and a
	 * tap-to-start prompt.
	 */
	private void DrawFace(Canvas c){
		    if( ! this.g_bLkyOne ){
		       Rect rstSrc=new Rect(),rstDst=new Rect();
		       c.drawBitmap(myBit, 0, 0, null);

		       //背景选团
               rstDst.bottom = m_nScreenHeight;
               // One strip per lost row, stacked from the bottom; rstDst.bottom ends at their top,
               // where ball rows begin. With RowNum 8 on a 480-high screen it ends at 408.
               for(int i=this.RowNum;i<10;i++){
	        	  rstDst.top = rstDst.bottom - nTaiHeight;
	        	  c.drawBitmap(this.taiBit,0,rstDst.top,null);
	        	  rstDst.bottom = rstDst.bottom - nTaiHeight;
               }

		       //球子
		       rstSrc.top = 0;
		       rstSrc.bottom = m_nPPHeight;
		       for(int i=0;i<RowNum;i++){
		    	  int ioff;
		    	  // Odd rows are offset half a ball to the right, matching GetDropY and GetHide.
		    	  if(i%2==0) ioff = 0; else ioff = m_nPPWidth >> 1;
		    	  rstDst.left = ioff;
		    	  rstDst.top = rstDst.bottom-m_nPPHeight;
		          for(int j=0;j<7;j++){
		        	 rstDst.right = rstDst.left+m_nPPWidth;
		        	 int nTemp = myMap[i][j];
		        	 if(nTemp<8){
		        		 // Picks the ball sprite by color index from the strip.
		        		 rstSrc.left = nTemp*m_nPPWidth;
		        		 rstSrc.right = rstSrc.left+m_nPPWidth;
		        		 c.drawBitmap(this.ppBit,rstSrc,rstDst,null);
                      }
		        	 rstDst.left += m_nPPWidth;
		          }
		          rstDst.bottom = rstDst.bottom-m_nPPHeight;
		       }
		    
		       //总分
		       rstSrc.top = 0;
		       rstSrc.bottom = m_nDigHeight;
		       rstDst.left = m_nDigLeft;
		       rstDst.top = m_nDigTop;
		       rstDst.bottom = rstDst.top+m_nDigHeight;
		       // Seven digits, m_nDigDis apart.
		       for(int i=0;i<7;i++){
		    	   rstDst.right = rstDst.left+m_nDigWidth;
		    	   rstSrc.left = myScore[i]*m_nDigWidth;
		    	   rstSrc.right = rstSrc.left+m_nDigWidth;
		    	   c.drawBitmap(this.diBit, rstSrc, rstDst, null);
		    	   rstDst.left+=m_nDigDis;
		       }
		       
		       //单击样式，等待单击选样
		       if(this.m_nBallStep < 3){
		    	  rstSrc.top = 0;
		    	  rstSrc.bottom = m_nPPHeight;
		    	  rstSrc.left = m_nBallNum*m_nPPWidth;
		    	  rstSrc.right = rstSrc.left+m_nPPWidth;
		    	  rstDst.bottom = m_nQy;
		    	  rstDst.top = rstDst.bottom-m_nPPHeight;
		    	  rstDst.left = m_nQx-m_nPPWidth/2;
		    	  rstDst.right = rstDst.left+m_nPPWidth;
		    	  c.drawBitmap(this.ppBit, rstSrc, rstDst, null);
		       }
		    
		       //单击图样
		       if(this.m_nBallStep == 1){
		    	   c.drawBitmap(j1Bit,m_nJx-nJWidth/2,m_nJy,null);
		       }
		       else{
		    	   c.drawBitmap(j2Bit,m_nJx-nJWidth/2,m_nJy,null);
		       }
		    
		       //下一球
		       rstSrc.left=nNextBall*m_nPPWidth;
		       rstSrc.right=rstSrc.left+m_nPPWidth;
		       rstSrc.top=0;
		       rstSrc.bottom=m_nPPHeight;
		       rstDst.left=nNextX;
		       rstDst.right=rstDst.left+m_nPPWidth;
		       rstDst.top=nNextY;
		       rstDst.bottom=rstDst.top+m_nPPHeight;
		       c.drawBitmap(this.ppBit, rstSrc, rstDst, null);
		    
		       //显示底部
		       c.drawBitmap(this.barBit, nBarX, nBarY, null);
		    
		       //显示时间条
		       rstDst.left=nProX;
		       rstDst.bottom=nProY;
		       rstDst.right=rstDst.left+m_nProWidth;
		       // The bar grows upward from nProY: at 320x480 its full height is 300, so CurPro 50
		       // puts the top at 221.
		       rstDst.top=rstDst.bottom-m_nProHeight*CurPro/100;
               c.drawRect(rstDst,myPaint);
		    
		       //显示阶段
		       rstSrc.top=0;
		       rstSrc.bottom=m_nDigHeight;
		       // The stage is capped at 9, so one digit is enough.
		       rstSrc.left=m_nStage*m_nDigWidth;
		       rstSrc.right=rstSrc.left+m_nDigWidth;
		       rstDst.left=nStageX;
		       rstDst.right=rstDst.left+m_nDigWidth;
		       rstDst.top=nStageY;
		       rstDst.bottom=rstDst.top+m_nDigHeight;
		       c.drawBitmap(this.diBit, rstSrc, rstDst, null);
		       return;
		    }

	        Paint tipPaint = new Paint();
	        // Text size scales with height: 16 px on a 480-high screen.
	        int nLineHeight = this.m_nScreenHeight*16/480;
	        tipPaint.setTextSize(nLineHeight);
	        tipPaint.setAntiAlias(true);
	        tipPaint.setARGB(255,0,255,0);
	        int nTipX = 5;
	        int nTipY = nLineHeight+nLineHeight;
	        c.drawARGB(255,0,0,0);                //A,R,G,B
	        c.drawText("***** 温馨提示 *****", nTipX, nTipY, tipPaint);
	    	nTipY+=nLineHeight+5;
	    	nTipY+=nLineHeight+5;
	        tipPaint.setARGB(255,255,255,255);
	    	c.drawText("* 这是免费版本,希望您能点击广告,不胜感激。", nTipX, nTipY, tipPaint);
	    	nTipY+=nLineHeight+15;
	    	c.drawText("* 在www.mmarket.com上有本软件收费版本。", nTipX, nTipY, tipPaint);
	    	nTipY+=nLineHeight+15;
	    	c.drawText("* 收费版本不含广告,价格优惠。", nTipX, nTipY, tipPaint);
	    	nTipY+=nLineHeight+15;
	        tipPaint.setARGB(255,255,0,0);
	        c.drawText("-----单击屏幕，开始游戏-----", nTipX, nTipY, tipPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
    	// Only ACTION_DOWN acts; returning true keeps the following events coming.
    	if (event.getAction()==MotionEvent.ACTION_DOWN) {
    		  int xx = (int)event.getX();
  		      int yy = (int)event.getY();

  		    // The branches run in priority order: the notice, then a finished game, then the exit
  		    // and play areas.
  		    if(this.g_bLkyOne){
            	this.g_bLkyOne=false;
            }
  		    else if(m_nStatus == 1){
                myAct.finish();
            }
  		    else if(m_nStatus == 2){
  		    	NextGame();
		        invalidate();
  		    }
  		    else if(rstExit.contains(xx, yy)){
  		    	myAct.finish();
  		    }
  		    else if(rstGame.contains(xx, yy)){
  		    	// Keeps the target x at least half a ball inside the play area: on a 320-wide
  		    	// screen, within 18 to 252.
  		    	yy = m_nPPWidth >> 1;
  		    	if(xx<yy) xx = yy;
  		    	yy = rstGame.right-yy;
  		    	if(xx>yy) xx = yy;
  		    	m_nDstJx = xx;
  		    	bEnDrop = true;
  		    }
    	}
    	return true;
    }

	@Override
	public void onSizeChanged(int w,int h,int oldw,int oldh){ 
	   super.onSizeChanged(w,h,oldw,oldh);
	   // Runs SetWH2 once for each time SetWH arms it, and once after construction.
	   if(g_bShouldLoad){
	     SetWH2(w,h,null);
         g_bShouldLoad = false;
       }
    } 

	@Override
	protected void onDetachedFromWindow(){
	   super.onDetachedFromWindow();
	   // Frees the sound pool when the view leaves the window.
	   mySound.release();
	}

	/**
	 * Stores the activity and makes the next onSizeChanged rebuild the layout.
	 */
	public void SetWH(int nW,int nH,Drag3 act){
       this.myAct = act;
       this.g_bShouldLoad = true;
	}

	/**
	 * Scales all layout from 320x480 design units, renders each drawable once into a sprite bitmap
	 * of the scaled size, then starts a game and the timer.
	 */
	public void SetWH2(int nW,int nH,Drag3 act){
        int nBmpWidth;
		Resources r = this.getContext().getResources();
		this.m_nScreenWidth = nW;
		this.m_nScreenHeight = nH;
		// At 320x480 the launcher moves 10 px and the ball falls 20 px per tick.
		this.nJMoveDis = m_nScreenWidth * 10 / 320;
		this.nBallMoveDis = m_nScreenHeight * 20 / 480;

		// On a 480-wide screen the play area's right edge becomes 270*480/320 = 405.
		this.rstGame.left=rstGame.left*m_nScreenWidth/320;
		this.rstGame.right=rstGame.right*m_nScreenWidth/320;
		this.rstGame.top=rstGame.top*m_nScreenHeight/480;
		this.rstGame.bottom=rstGame.bottom*m_nScreenHeight/480;
		this.nStageX=280*m_nScreenWidth/320;
		this.nStageY=380*m_nScreenHeight/480;
		myPaint.setARGB(255,0,255,0);
		this.nProX = 288*m_nScreenWidth/320;
		this.nProY = 371*m_nScreenHeight/480;
		this.m_nProWidth = 14*m_nScreenWidth/320;
		this.m_nProHeight = 300*m_nScreenHeight/480;
		this.m_nJy = 53*m_nScreenHeight/480;
		this.nNextX = 276*m_nScreenWidth/320;
		this.nNextY = 6*m_nScreenHeight/480;
		this.rstExit.left=rstExit.left*m_nScreenWidth/320;
		this.rstExit.right=rstExit.right*m_nScreenWidth/320;
		this.rstExit.top=rstExit.top*m_nScreenHeight/480;
		this.rstExit.bottom=rstExit.bottom*m_nScreenHeight/480;

        myBit = Bitmap.createBitmap(m_nScreenWidth, m_nScreenHeight, Bitmap.Config.ARGB_8888);
  		Canvas can = new Canvas(myBit);
  		Drawable dra = r.getDrawable(R.drawable.b2);
  		dra.setBounds(0,0,m_nScreenWidth,m_nScreenHeight);
  		dra.draw(can);

  		// One ball cell is 36x36 at 320x480 and 54x60 at 480x800.
  		this.m_nPPWidth = 36*m_nScreenWidth/320;
  		this.m_nPPHeight = 36*m_nScreenHeight/480;
  		nBmpWidth = this.m_nPPWidth*8;
  		ppBit = Bitmap.createBitmap(nBmpWidth, m_nPPHeight, Bitmap.Config.ARGB_8888);
  		can = new Canvas(ppBit);
  		dra = r.getDrawable(R.drawable.pp);
  		dra.setBounds(0, 0, nBmpWidth, m_nPPHeight);
  		dra.draw(can);

  		this.m_nDigWidth = 28*m_nScreenWidth/320;
  		this.m_nDigHeight = 40*m_nScreenHeight/480;
  		nBmpWidth = this.m_nDigWidth*10;
  		diBit = Bitmap.createBitmap(nBmpWidth, m_nDigHeight, Bitmap.Config.ARGB_8888);
  		can = new Canvas(diBit);
  		dra = r.getDrawable(R.drawable.dig);
  		dra.setBounds(0, 0, nBmpWidth, m_nDigHeight);
  		dra.draw(can);

  		this.m_nDigLeft = 7*m_nScreenWidth/320;
  		this.m_nDigDis = 38*m_nScreenWidth/320;
  		this.m_nDigTop = 6*m_nScreenHeight/480;

  		nBmpWidth=50*m_nScreenWidth/320;
  		// nJHeight briefly holds the bar height and is set again below for the launcher sprites.
  		nJHeight=428*m_nScreenHeight/480;
  		barBit = Bitmap.createBitmap(nBmpWidth, nJHeight, Bitmap.Config.ARGB_8888);
  		can = new Canvas(barBit);
  		dra = r.getDrawable(R.drawable.bar);
  		dra.setBounds(0, 0, nBmpWidth, nJHeight);
  		dra.draw(can);
  		// The bar is anchored to the bottom-right corner.
  		nBarX = m_nScreenWidth-nBmpWidth;
  		nBarY = m_nScreenHeight-nJHeight;

  		nJWidth = 73*m_nScreenWidth/320;
  		nJHeight = 63*m_nScreenHeight/480;
  		j1Bit = Bitmap.createBitmap(nJWidth, nJHeight, Bitmap.Config.ARGB_8888);
  		can = new Canvas(j1Bit);
  		dra = r.getDrawable(R.drawable.j1);
  		dra.setBounds(0, 0, nJWidth, nJHeight);
  		dra.draw(can);

  		j2Bit = Bitmap.createBitmap(nJWidth, nJHeight, Bitmap.Config.ARGB_8888);
  		can = new Canvas(j2Bit);
  		dra = r.getDrawable(R.drawable.j2);
  		dra.setBounds(0, 0, nJWidth, nJHeight);
  		dra.draw(can);

  		nTaiWidth = 270*m_nScreenWidth/320;
  		nTaiHeight = 36*m_nScreenHeight/480;
  		taiBit = Bitmap.createBitmap(nTaiWidth, nTaiHeight, Bitmap.Config.ARGB_8888);
  		can = new Canvas(taiBit);
  		dra = r.getDrawable(R.drawable.tai);
  		dra.setBounds(0, 0, nTaiWidth, nTaiHeight);
  		dra.draw(can);

        NewGame();
        myTimer.sleep(50,1);
	}

    /**
     * Stage 0 with 1200 ticks, which NextGame turns into stage 1 with 1150 ticks, about 57 s per
     * row at 50 ms a tick.
     */
    private void NewGame(){
	     this.bTimerEn = true;
	     m_nTotal = 0;
	     for(int i=0;i<7;i++)
		   myScore[i] = 0;
	     m_nSecMax = 1200;
	     m_nStage = 0;
	     NextGame();
	}

    /**
     * Each stage takes 50 ticks off the row timer, down to a minimum of 50, and refills the board.
     */
    private void NextGame(){
   	     m_nStage += 1;
   	     if(m_nStage>9) m_nStage = 9;
         m_nSecMax = m_nSecMax - 50;
         if(m_nSecMax < 50) m_nSecMax = 50;
   	     m_nSecCnt = 0;
         for(int i=0;i<8;i++)
    	     myRnd[i] = i;
         for(int i=0;i<10;i++){
    	   for(int j=0;j<7;j++)
    		  myMap[i][j] = 10;
         }
         //新布局，燎原式
         int index=0;
         // Fills rows 0 to 4 with colors cycling 0 to 7 across rows: row 0 is 0 to 6 and row 1
         // starts 7, 0, 1.
         for(int i=0;i<5;i++){
    	   for(int j=0;j<7;j++){
    		  myMap[i][j] = index;
    		  index++;
    		  if(index>7) index=0;
    	   }
         }
         // The launcher starts at x 135 of 320.
         m_nJx = m_nScreenWidth*135/320;
 	     m_nDstJx = m_nJx;
 	     m_nQx = m_nJx;
 	     RowNum = 10;
 	     Random rnd = new Random();
 	     // NewBall promotes this random color to the current ball and then picks the next one from
 	     // colors on the board.
 	     nNextBall = rnd.nextInt(8);
 	     NewBall();
 	     m_nStatus = 0;
 	     bEnDrop = false;
 	     CurPro = 0;
 	     PlaySou(3);
 	     m_nBallStep = 1;   //开始选样
	}

    /**
     * Gathers the distinct colors in the field rows; none left means the stage is won, otherwise
     * the queued ball becomes current.
     */
    private void NewBall(){
    	    Random rnd = new Random();
    		int nRndNum = 0;
    		//生成新球
    		for(int i=0;i<RowNum;i++){
    			for(int j=0;j<7;j++){
    				if(myMap[i][j]<8){
    					//在RndNum中查该球是否存在
    					boolean bFound = false;
    					for(int m=0;m<nRndNum;m++){
    						if(myRnd[m]==myMap[i][j]){
    							bFound = true;
    							break;
    						}
    					}
    					if(!bFound){
    						myRnd[nRndNum] = myMap[i][j];
    						nRndNum++;
    					}
    				}
    			}
    		}
    		if(nRndNum==0){
    			m_nStatus = 2;   //赢了
    			myDlg.Msg("恭喜你获得胜利,马上进入下一关.");
    		}
    		else{
    		    m_nBallNum = nNextBall;
    		    // The next ball only takes a color still on the board, so it always has a possible
    		    // match.
    		    nNextBall = myRnd[rnd.nextInt(nRndNum)];
    		    m_nBallStep = 1;
    		    // Each new ball starts falling from y 125 of 480.
    		    m_nQy = m_nScreenHeight*125/480;
    		}
    }

    private void ScoToImg(int nScore){
   	     // Caps at seven digits; 1230 gives 0,0,0,1,2,3,0.
   	     if(nScore>9999999) nScore = 9999999;
         myScore[0] = nScore / 1000000;
         nScore = nScore % 1000000;
         myScore[1] = nScore / 100000;
         nScore = nScore % 100000;
         myScore[2] = nScore / 10000;
         nScore = nScore % 10000;
         myScore[3] = nScore / 1000;
         nScore = nScore % 1000;
         myScore[4] = nScore / 100;
         nScore = nScore % 100;
         myScore[5] = nScore / 10;
         nScore = nScore % 10;
         myScore[6] = nScore;
	}

    /**
     * Flag 1 plays the landing click, 2 the removal sound, 3 the start sound; other values play
     * nothing.
     */
    private void PlaySou(int nFlag){
    	if(nFlag==1){     //单击，发射球
    		mySound.play(sndClick,0.01f,0.01f,3,0,1);
    	}
    	else if(nFlag==2){  //打得
    		mySound.play(sndMo,0.05f,0.05f,3,0,1);
    	}
    	else if(nFlag==3){  //开始胜利
    		mySound.play(sndWin,0.01f,0.01f,3,0,1);
    	}
     }

    /**
     * Scans rows from the top of the field down, probing under the left and right edges of the
     * ball, shifted for odd rows, and stops at the first row with a ball there. It sets
     * m_nDropRow, m_nDropCol and m_nSideFlag and returns the bottom y of the row above that hit.
     */
    private int GetDropY(int nX){
  	    m_nSideFlag = 0;
        int i=RowNum-1;
        while(i>-1){
   		  int ioff;
   		  int nHalfWidth = m_nPPWidth >> 1;
		  if(i%2==0) ioff = 0; else ioff = nHalfWidth;

  		  // Left edge probe: with 36 px balls and x 100 on an even row it checks x 83, column 2.
  		  int nTemp = nX-nHalfWidth-ioff+1;  //当前球的中心坐标，ox为中心
  	      if( nTemp > -1 && nTemp < rstGame.right ){
             int index = nTemp / m_nPPWidth;
             if(index>6) index = 6;
             m_nDropCol = index;
             if(myMap[i][index]<8){
                // A hit on the left lands up-right; at column 6 of an odd row there is no up-right
                // cell, so it lands up-left instead.
                if(m_nDropCol < 6){
                   m_nSideFlag = 1;
                   break;
                }
                if(ioff==0){
             	   m_nSideFlag = 1;
            	   break;
                }
                else{
             	   m_nSideFlag = 2;
             	   break;
                }
             }
    	   }
    	   // A hit under the right edge lands up-left.
    	   nTemp = nX+nHalfWidth-ioff-1;//当前球的中心坐标
   	       if( nTemp > -1 && nTemp < rstGame.right ){
   	           int index = nTemp / m_nPPWidth;
   	           if(index>6) index = 6;
   	           m_nDropCol = index;
   	           if(myMap[i][index]<8){
   	             m_nSideFlag = 2;
     	         break;
   	           }
	       }
          i-=1;
        }

   	    // If no row was hit, i is -1 and the ball goes to row 0.
   	    m_nDropRow = i + 1;
  	    // With 36 px cells, RowNum 10 and a hit in row 4, the ball stops at y 480 - 5*36 = 300.
  	    return m_nScreenHeight-(i+1)*m_nPPHeight-(10-RowNum)*nTaiHeight;
  }

    /**
     * Recursive flood fill over the six hex neighbors holding the same value; marks each visited
     * cell in bFind and returns how many cells the group has, including the start.
     */
    private int GetHide(int Row,int Col){
  	    int nRet = 1;
  	    bFind[Row][Col] = true;
    	int i,j;

  	    i = Row;
  	    j = Col-1;
  	    if( j > -1 ){
     	   if( !bFind[i][j] )
     	   {
     		 if( myMap[i][j]==myMap[Row][Col]){
      			nRet += GetHide(i,j);
             }
     	   }
    	}

  	    j = Col + 1;
  	    if( j < 7 ){
      	   if( !bFind[i][j] )
           {
       	     if( myMap[i][j] == myMap[Row][Col] ){
    		    nRet += GetHide(i,j);
    	     }
    	   }
    	}

    	// Even rows touch columns Col and Col-1 in the rows above and below, odd rows Col and
    	// Col+1, matching the half-ball shift of odd rows.
    	if( Row % 2 == 0 ){  //偶数行
          i = Row - 1;

          if( i > -1 ){
       	   j = Col;
       	   if( !bFind[i][j] ){
       		if( myMap[i][j] == myMap[Row][Col]){
    		   nRet += GetHide(i,j);
       		}
          }

          j = Col-1;
          if( j > -1)
         	if( ! bFind[i][j])
            	if( myMap[i][j] == myMap[Row][Col])
    			   nRet += GetHide(i,j);
          }

          i = Row + 1;
          if( i < 10){
        	j = Col;
        	if( !bFind[i][j])
       	   	   if( myMap[i][j] == myMap[Row][Col])
    			 nRet += GetHide(i,j);

       	    j = Col - 1;
    	    if( j > -1)
           	   if( !bFind[i][j])
              	  if(myMap[i][j] == myMap[Row][Col])
    			    nRet += GetHide(i,j);

   	     }
       } //偶数行
    	else
    	{      //奇数行
       	 i = Row - 1;
       	 if( i > -1 ){
       	    j = Col;
       	    if( !bFind[i][j] ){
       		  if( myMap[i][j] == myMap[Row][Col] ){
    			nRet += GetHide(i,j);
       		  }
       	    }

       	    j = Col + 1;
     	    if( j < 7 ){
           	   if( !bFind[i][j] ){
               	  if( myMap[i][j] == myMap[Row][Col]){
						nRet += GetHide(i,j);
					}
           	   }
     	    }
         }

       	 i = Row + 1;
       	 if( i < 10 ){
     		j = Col;
      		if( !bFind[i][j])
     	    	if(myMap[i][j] == myMap[Row][Col])
					nRet += GetHide(i,j);

     		j = Col + 1;
        	if( j < 7 )
   	    	    if( !bFind[i][j])
    		      	if( myMap[i][j] == myMap[Row][Col])
							nRet += GetHide(i,j);
        }
      }   //奇数行

      return nRet;
    }

    /**
     * Drives UpData on a roughly 50 ms cycle through delayed messages.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
    	      // Waits only what is left of 50 ms after UpData; if UpData ran longer, the next tick
    	      // follows 1 ms later.
    	      long lTemp = System.currentTimeMillis()+50;
           	  DragView.this.UpData(msg.what);
              long lTemp2 = System.currentTimeMillis();
              if(lTemp>lTemp2){
        	     this.sleep((int)(lTemp-lTemp2),1);
              }
              else
        	     this.sleep(1,1);
        }

        /**
         * Removing pending messages first keeps at most one tick queued, even when both SetWH2 and
         * surfaceCreated start the timer.
         */
        public void sleep(int delayMillis,int nWhat) {
        	this.removeMessages(nWhat);
            sendMessageDelayed(obtainMessage(nWhat), delayMillis);
        }
    }
}
