/*
 * Draws a bitmap overlay on its own surface above the host screen and lets the user rub it away by
 * touch. A ViewThread started in surfaceCreated loops: it clears the surface, calls doDraw to
 * paint the overlay and button at the current alpha, then calls update to advance any fade.
 * surfaceDestroyed stops and joins that thread. Touches punch transparent circles into the overlay
 * bitmap, and clearedPercent counts cleared pixels so callers can tell when enough has been
 * scratched. The overlay image, button and fading listener must be set before drawing or fading
 * starts.
 */
package com.hf.appliftsdk.android.ui.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;

import com.hf.appliftsdk.android.AppLiftSDK;
import com.hf.appliftsdk.android.utils.ALLog;
import com.hf.appliftsdk.android.utils.Util;

public class ScratchView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = ScratchView.class.getSimpleName();
	
	/**
	 * Drawing thread; it is replaced by a new one once a previous run has terminated, since a
	 * Thread cannot be restarted.
	 */
	private ViewThread mViewThread;
	private Paint mPaint;
	private Bitmap mOverlayImage;
	private ImageView mOverlayButton;
	private ScratchViewFadingListener mFadingListener;
	
	/**
	 * Destination rect covering the whole view; the overlay bitmap is stretched into it.
	 */
	private Rect mViewRect;
	private Rect mScratchRect;
	private int mViewHeight;
	private int mViewWidth;	
	private int mOverlayW;
	private int mOverlayH;
	/**
	 * One-row pixel buffer reused by clearedPercent for each getPixels call.
	 */
	private int[] mOverlayPixels;
	private boolean bFirstDraw;
	private boolean bTouchEnabled = false;
	private boolean bViewCanBeDiscarded;
	private boolean bFadingIn;
	private boolean bFadingOut;
	private boolean fromWeb;
	/**
	 * Paint alpha from 0 to 255; it starts at 0, so the overlay is invisible until fadeIn or
	 * setVisible.
	 */
	private int mViewAlpha;
	private int mCurrentAmountTransparent;
	private int mMinAmountTransparent;
	private float mScreenDensity;
	/**
	 * Scratch radius in dp; punchHole multiplies it by the screen density.
	 */
	private static final int SCRATCH_RADIUS = 30;
	/**
	 * Alpha change per elapsed millisecond while fading, so a 20 ms frame adds or removes 10.
	 */
	private static final float FADE_AMOUNT = 0.5f;
	/**
	 * Time of the previous update call, used to compute each frame's delta on the drawing thread.
	 */
	private long mLastUpdate;
	private Context mContext;
	
	public ScratchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mViewAlpha = 0;
		init(context);
	}
	
	public ScratchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mViewAlpha = 0;
		init(context);
	}	
	
	public ScratchView(Context context) {
		super(context);	
		mContext = context;
		mViewAlpha = 0;
		init(context);
	}
			
	/**
	 * With Honeycomb or later and external storage mounted, a local image is made mutable so
	 * punchHole can draw on it, and a web image is used as given. Otherwise the image is scaled to
	 * the view size. Width, height, row buffer and source rect all come from whichever bitmap
	 * results.
	 */
	public void setOverlayImage(final Context context, final Bitmap overlayImg, final boolean fromWeb){
		mContext = context;
		this.fromWeb = fromWeb;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB 
				&& AppLiftSDK.isSDMounted()){
			if(!fromWeb){
				mOverlayImage = Util.convertToMutable(overlayImg, mContext);
			}else{
				mOverlayImage = overlayImg;
			}
		}else{
			mOverlayImage = fitOverlayImage(overlayImg);	
		}		
		
		mOverlayW = mOverlayImage.getWidth();
		mOverlayH = mOverlayImage.getHeight();
		mOverlayPixels = new int[mOverlayW];
		mScratchRect = new Rect(0, 0, mOverlayW, mOverlayH);
	}
	
	public void setOverlayButton(final ImageView v){
		mOverlayButton = v;
	}
	
	public Bitmap getOverlayImage(){
		return mOverlayImage;
	}

	/**
	 * After recycling, the field is nulled, which doDraw, onTouchEvent and clearedPercent check
	 * before using the bitmap.
	 */
	public void destroyOverlayImage(){
		if(mOverlayImage != null){
			mOverlayImage.recycle();
		}
		mOverlayImage = null;
		System.gc();
    	Runtime.getRuntime().gc();
    	
	}
	
	private void init(Context context){
		//add a callback to know the status of surface on which we are drawing
		getHolder().addCallback(this);
		//Place this off screen view onto slightly higher z-ordering,
		//so it will re-appear on top of other views
		setZOrderOnTop(true);		
		// A transparent format lets the host UI show through wherever the overlay has been
		// cleared.
		getHolder().setFormat(PixelFormat.TRANSPARENT);
		
		mViewThread = new ViewThread(getHolder(), this);		
		mPaint = new Paint();
		
		//get screen width, height and density
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();	
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        mScreenDensity = displaymetrics.density;
        
        //if the host app is in a different orientation, swap the view dimensions
        //tablets keep their dimensions
        mViewHeight = displaymetrics.heightPixels;
        mViewWidth = displaymetrics.widthPixels;
        // Example: a phone reporting 1080 wide by 1920 high while the conflict holds ends up with
        // width 1920 and height 1080.
        if(isOrientationConflict(context) && !Util.isTabletByUserAgent(context)){
        	invertViewDimensions();
        }
        
        mViewRect = new Rect(0, 0, mViewWidth, mViewHeight);
	}
	
	/**
	 * A conflict is a portrait host with the display at rotation 90 or 270, or a landscape host
	 * with the display at 0 or 180.
	 */
	private boolean isOrientationConflict(Context context) {
	    final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    final Display display = wm.getDefaultDisplay();
	    int orientation = display.getRotation();
	    return (AppLiftSDK.isHostPortraitNow() && orientation != Surface.ROTATION_0
	                && orientation != Surface.ROTATION_180)
	            || (!AppLiftSDK.isHostPortraitNow() && orientation != Surface.ROTATION_90
	                    && orientation != Surface.ROTATION_270);
	}
	
	private void invertViewDimensions(){
		System.out.println("**** INVERT DIMENSIONS");
		final int newViewWidth = mViewHeight;
		final int newViewHeight = mViewWidth;
		mViewWidth = newViewWidth;
		mViewHeight = newViewHeight;
	}
	
	private Bitmap fitOverlayImage(Bitmap img){
		return Util.createScaledBitmap(img, mViewWidth, mViewHeight, true);
	}
	
	private void firstDraw(){		
		bFirstDraw = false;
	}
	
	/**
	 * Drawing stops once a fade-out has finished. The button is painted after the overlay on the
	 * same canvas, so it appears above it, and it must have been set.
	 */
	protected void doDraw(Canvas canvas) {		
	    if(canvas != null && mOverlayImage != null && !bViewCanBeDiscarded){
	    	if(bFirstDraw)firstDraw();
	    	if(!mOverlayImage.isRecycled()){
	    		mPaint.setAlpha(mViewAlpha);
		    	canvas.drawBitmap(mOverlayImage, mScratchRect, mViewRect, mPaint);
		    	mOverlayButton.draw(canvas);	    	
		    }
	    }    
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Touches are consumed only while enabled, before fade-out completes and with an overlay
		// present; otherwise they pass on to other views.
		if(bTouchEnabled && !bViewCanBeDiscarded && mOverlayImage != null){
			punchHole(mOverlayImage, event.getX(), event.getY(), SCRATCH_RADIUS);			
			return true;
		}
		return false;
	}		
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void punchHole(final Bitmap bitmap, float cx, float cy, float radius) {
      // Scratches are ignored unless setOverlayImage produced a mutable bitmap.
      if(mOverlayImage.isMutable()){
    	  Canvas canvas = new Canvas(bitmap);
          Paint paint = new Paint();
          paint.setAntiAlias(true);
          // CLEAR mode makes the circle's pixels fully transparent, which clearedPercent then
          // counts.
          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
          
          // These ratios map view-pixel touch coordinates onto the bitmap: a 540-wide overlay in a
          // 1080-wide view gives 0.5, so x=400 lands at 200.
          float xCoeff = (float)mOverlayW / mViewWidth;
          float yCoeff = (float)mOverlayH / mViewHeight;
          
          if(mContext != null)
	  			if((AppLiftSDK.isDisplayXLarge(mContext)) || AppLiftSDK.isDisplayTV(mContext)){
	        	  // On extra-large or TV displays the 30 dp radius becomes 22.5, or 33.75 for web
	        	  // images. At density 2 that web case clears a 67.5 px circle.
	        	  radius *= 0.75;
	        	  if(fromWeb)
	        		  radius *= 1.5;
	          }
          
          canvas.drawCircle(cx * xCoeff, cy * yCoeff, radius * mScreenDensity, paint);
      }      
    }
	
	//can fail if the overlay bitmap gets recycled while this is running
	public boolean clearedPercent(final float percent){
		if(mOverlayImage == null || mOverlayPixels == null || mOverlayImage.isRecycled())
			return false;
		// Exceptions raised when the bitmap is recycled or nulled mid-scan are caught, and the
		// method returns false.
		try{
	 		mCurrentAmountTransparent = 0;
	 		// The threshold is a share of all pixels; for example, 100x200 at 0.6 needs 12000.
	 		// Rows are read one at a time, and the scan returns as soon as the threshold is
	 		// reached.
	 		mMinAmountTransparent = (int)((mOverlayW * mOverlayH) * percent);
			for(int i = 0; i < mOverlayH; i++){
				//recheck, if possible to avoid old canvas problem
				if(mOverlayImage == null || mOverlayPixels == null || mOverlayImage.isRecycled())
					return false;
				
				mOverlayImage.getPixels(mOverlayPixels, 0, mOverlayW, 0, i, mOverlayW, 1);
				for(int j = 0; j < mOverlayPixels.length; j++){
					// A pixel counts if it is fully transparent (0) or opaque black.
					if(mOverlayPixels[j] == 0 || 
							(mOverlayPixels[j] == Color.BLACK)){
						mCurrentAmountTransparent++;
						if(mCurrentAmountTransparent >= mMinAmountTransparent){
							return true;
						}
					}
				}
			}
		}catch(NullPointerException e){
			ALLog.d(TAG, "View thread has been terminated");
		}catch(IllegalStateException e){
			ALLog.d(TAG, "View thread has been terminated due to the surface pixels recycling completed");
		}							
		return false;
	}
	
	public void setFadingListener(ScratchViewFadingListener listener){
		mFadingListener = listener;
	}
	
	/**
	 * Runs once per frame after doDraw. Because mViewAlpha is an int, each step is truncated.
	 * Fade-in stops at 250 and snaps to 255. Fade-out stops at 10 or below, snaps to 0 and marks
	 * the view discardable, which halts drawing and touch.
	 */
	public void update(){
		long now = System.currentTimeMillis();
		int delta = (int)(now - mLastUpdate);
		if(bFadingIn){
			mViewAlpha += delta * FADE_AMOUNT;			
			if(mViewAlpha >= 250){
				mViewAlpha = 255; 
				bFadingIn = false;
				mFadingListener.onFadeInComplete();
			}
		}else if(bFadingOut){
			mViewAlpha -= delta * FADE_AMOUNT;
			if(mViewAlpha <= 10){
				mViewAlpha = 0;
				bFadingOut = false;
				bViewCanBeDiscarded = true;
				mFadingListener.onFadeOutComplete();
			}			
		}
		
		mLastUpdate = now;	
	}
	
	public void setVisible(boolean visible){
		if(visible)
			mViewAlpha = 255;
		else
			mViewAlpha = 0;
	}
	
	/**
	 * The listener is called immediately, so it must be set first; update then raises the alpha.
	 */
	public void fadeIn(){
		bFadingIn = true;
		mFadingListener.onFadeInStart();
	}
	
	/**
	 * onFadeOutComplete fires later from update, not here.
	 */
	public void fadeOut(){
		bFadingOut = true;	
	}
	
	public void setTouchEnabled(boolean enabled){
		bTouchEnabled = enabled;
	}
	
	public boolean isTouchEnabled(){
		return bTouchEnabled;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	
		// The joined thread from surfaceDestroyed is TERMINATED and cannot start again, so a fresh
		// one serves the new surface.
		if(mViewThread.getState() == Thread.State.TERMINATED){
            mViewThread = new ViewThread(getHolder(), this);
		}
       
		mViewThread.setRunning(true);
		
		// Calling start on a thread already running throws, and the exception is logged and
		// ignored, so the existing thread keeps drawing.
		try{
			mViewThread.start();
		}catch(IllegalThreadStateException e){
			ALLog.d(TAG,"cratch thread is already started");
		}		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
        // Joining repeats until one join completes uninterrupted, so the drawing thread has
        // stopped before the surface goes away.
        while (retry) {
            try {
            	mViewThread.setRunning(false);
                mViewThread.interrupt();
                mViewThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }

	}
	
	class ViewThread extends Thread {
		private ScratchView mView;
        private SurfaceHolder mSurfHolder;        
        /**
         * Volatile because the UI thread writes it while the drawing thread reads it on every
         * loop.
         */
        private volatile boolean isRunning = false;
 
        public ViewThread(SurfaceHolder surfaceHolder, ScratchView view) {
            mSurfHolder = surfaceHolder;
            mView = view;
        }
 
        @Override
        public void run() {
        	Canvas canvas = null;
        	// Setting the clock here keeps the first frame's delta small rather than measuring
        	// from zero, which would jump the alpha.
        	mLastUpdate = System.currentTimeMillis();
        	
            while (isRunning) {
                try {
                    canvas = mSurfHolder.lockCanvas();                    
                    synchronized (mSurfHolder) {
                    	if(canvas != null){
                    		// Each frame is cleared to transparent before redrawing, so cleared
                    		// areas and fading alpha show correctly.
                    		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    		mView.doDraw(canvas);
                            mView.update();
                    	}
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                	try{
                		 // An IllegalArgumentException from posting is swallowed so the loop keeps
                		 // running.
                		 mSurfHolder.unlockCanvasAndPost(canvas);
                	}catch(IllegalArgumentException e){
               		 
               	 	}
                }
            }
        }
 
        public void setRunning(boolean run) {
            isRunning = run;
        }
    }
}
