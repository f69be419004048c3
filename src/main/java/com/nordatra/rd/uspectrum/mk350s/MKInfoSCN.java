/*
 * Help screen that pages through drawable images whose names come from an orientation prefix, a
 * two-digit group and an optional two-digit page. The group and page are static, so they outlive
 * the screen. Each of the four tab buttons switches the group and resets the page to 1, then calls
 * refreshInfo. refreshInfo dims the tabs, lights the current one and loads the matching image.
 * Horizontal flings move one page forward or back, but only if that page's drawable exists.
 * flipToImage recycles the shared static bitmap through gc before it decodes the next image.
 */
package com.nordatra.rd.uspectrum.mk350s;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;

import java.text.DecimalFormat;

public class MKInfoSCN extends SCN implements GestureDetector.OnGestureListener {
	/**
	 * Static, and shared with gc and flipToImage; it holds only the image on screen now.
	 */
	private static Bitmap myBitmap1;

	/**
	 * Static, so the chosen group and page remain when the screen is closed and reopened. groupId
	 * must stay between 1 and 4, because grayout uses groupId-1 as an index into the four buttons.
	 */
	static int groupId = 1;
	static int pageId = 1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		// Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_screen);
        
        FontHelper.applyFont(this, findViewById(R.id.infoFrame));

        detector = new GestureDetector(this, this);
        
        this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
        btnInfo1 = (Button) findViewById(R.id.btnInfo1);
        btnInfo2 = (Button) findViewById(R.id.btnInfo2);
        btnInfo3 = (Button) findViewById(R.id.btnInfo3);
        btnInfo4 = (Button) findViewById(R.id.btnInfo4);
        
        btnInfo1.setText(getString(R.string.home_intro));
        btnInfo2.setText(getString(R.string.meas_intro));
        btnInfo3.setText(getString(R.string.function_intro));
        btnInfo4.setText(getString(R.string.troubleshooting));
        
        // Each tab acts only when it changes the group. Clicking the tab that is already current
        // keeps the current page and does not reload.
        btnInfo1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (groupId != 1)
				{
					groupId = 1;
		        	pageId = 1;
		        	refreshInfo();
				}
			}
		});
        btnInfo2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (groupId != 2)
				{
					groupId = 2;
		        	pageId = 1;
		        	refreshInfo();
				}
			}
		});
        btnInfo3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (groupId != 3)
				{
					groupId = 3;
		        	pageId = 1;
		        	refreshInfo();
				}
			}
		});
        btnInfo4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (groupId != 4)
				{
					groupId = 4;
		        	pageId = 1;
		        	refreshInfo();
				}
			}
		});
        // The first load uses whatever group and page the static fields still hold from before.
        refreshInfo();
	}
	
	private GestureDetector detector;
	Button btnInfo1;
	Button btnInfo2;
	Button btnInfo3;
	Button btnInfo4;
	
	
	private static final String PREFIX_PORT = "info_straight_";
	private static final String PREFIX_LAND = "info_";
	private static final float NON_HIGHTLIGHT = 0.4f;
	private static final int NON_HIGHTLIGHT_I = 64;
	
	// Dims all tab buttons, then fully highlights the one of the current group
	void grayout()
	{
		Button[] btns = new Button[] {
				btnInfo1, btnInfo2, btnInfo3, btnInfo4};
		for ( Button b : btns )
		{
			// Each background must be a ColorDrawable, or this cast throws. Alpha 64 out of 255
			// dims all four tabs, then the current group's tab is set back to fully opaque.
			ColorDrawable dra = (ColorDrawable) b.getBackground();
			dra.setAlpha(NON_HIGHTLIGHT_I);
			b.setBackgroundDrawable(dra);
		}
		Button b = btns[groupId-1];
		ColorDrawable dra = (ColorDrawable) b.getBackground();
		dra.setAlpha(255);
		b.setBackgroundDrawable(dra);
	}
	
	/**
	 * Pads to two digits, so group 2 becomes 02 in resource names.
	 */
	DecimalFormat df = new DecimalFormat("00");

	private static final int ANI_INT = 0;
	Animation animation1;
	Animation animation;
	
	String getPrefix()
	{
		// Landscape and portrait each have their own set of images, chosen by this prefix.
		return ( Configuration.ORIENTATION_LANDSCAPE ==
				getResources().getConfiguration().orientation )?
						(PREFIX_LAND):(PREFIX_PORT);
	}
	
	void refreshInfo()
	{
		grayout();
        // The method first tries one image for the whole group, such as info_02 for group 2 in
        // landscape. getIdentifier returns 0 when the name is absent. Only then does it try the
        // current page, such as info_02_03 for page 3. If neither exists, the image is left as it
        // was.
        String prefix = getPrefix()+df.format(groupId);
        Log.v("Bingo", " getPackageName "+getApplicationContext().getPackageName()+" / "+getPackageName());
        int rsid = getResources().getIdentifier(prefix,"drawable", getPackageName() );
        Log.v("Bingo", " rsid "+rsid+"/"+prefix );
        if ( rsid > 0 )
        {
            flipToImage(rsid);
        } else {
            rsid = getResources().getIdentifier(prefix+"_"+df.format(pageId),"drawable",getPackageName());
            if ( rsid > 0 )
            {
            	flipToImage(rsid);
            }
        }
	}
	
    void flipToImage(int rsid) 
    {
    	ImageView nextImage = (ImageView) findViewById(R.id.nextInfo);
    	{ 
    	// Must run before the decode, because the old and new bitmaps share the static field. Any
    	// exception from decoding is caught and printed.
    	gc();
    	try {
	    	
			myBitmap1 = BitmapFactory.decodeResource(getResources(), rsid );
			
	        nextImage.setImageBitmap( myBitmap1 );
    	} catch ( Exception e ) { e.printStackTrace(); }
    	}
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent( event );
		Log.v("Bingo","help ?? onTouch ");
		// The activity's return value is whatever the gesture detector returns.
		return detector.onTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) { return false; }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.v("Bingo", "onFling "+velocityX);
		
        int rsid;
        // A negative horizontal velocity moves forward; anything else, zero included, moves back.
        // pageId changes only when the neighbouring page exists. For example, portrait group 2
        // page 3 looks for info_straight_02_04 when moving forward.
        if ( velocityX < 0 )
        {
            rsid = getResources().getIdentifier(getPrefix()+df.format(groupId)+"_"+df.format(pageId+1),"drawable",getPackageName() );
            Log.v("Bingo", " rsid "+rsid );
            if ( rsid > 0 )
            {
                pageId++;
                flipToImage( rsid );
            }
        } else {
            rsid = getResources().getIdentifier(getPrefix()+df.format(groupId)+"_"+df.format(pageId-1),"drawable",getPackageName() );
            Log.v("Bingo", " rsid "+rsid );
            if ( rsid > 0 )
            {
                pageId--;
                flipToImage( rsid );
            }
        }
		// Returns false whether or not the page changed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		gc();
	}

	private void gc() {
		ImageView iv = (ImageView) findViewById(R.id.nextInfo);
		
        Drawable d = iv.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }		
        
		if ( myBitmap1 != null && !myBitmap1.isRecycled() ) myBitmap1.recycle();
		// Unlike the home screen, this gc also asks for a collection itself, so flipToImage
		// triggers one on every page turn.
		System.gc();
	}
}
