/*
 * Home screen that shows a background picture chosen by screen orientation, a version label
 * coloured by the suffix of the app name, and five buttons. The decoded picture is kept in a
 * static field, so it is shared by every instance. gc frees that picture; onCreate calls it before
 * decoding a new one, and onDestroy calls it again. All button clicks go through onClick, which
 * picks the action from the view id: send email feedback, open the web link, open the info screen,
 * or open the diagrams screen with or without the measure flag.
 */
package com.nordatra.rd.uspectrum.mk350s;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;

public class MKHomeSCN extends SCN implements View.OnClickListener {
	/**
	 * Intent extra key that the measure button sets to true; the browse button opens the same
	 * screen without it.
	 */
	public static final String MEASURE= "CMD_MEASURE";
	@Override
	protected void onDestroy() {
		// Frees the picture's memory when the screen goes away, then asks the VM for a collection.
		super.onDestroy();
		Log.v("Bingo", "MKHomeSCN onDestroy");
		gc();
		System.gc();
	}

	/**
	 * Clears the drawable's callback so it no longer points back to the view, then recycles the
	 * shared bitmap. The isRecycled check makes a later second call skip the recycle.
	 */
	private void gc() {
		ImageView iv = (ImageView) findViewById(R.id.fullscreen_content);
        
        Drawable d = iv.getDrawable();
        if (d != null) {
            d.setCallback(null);
        }		
        
		if ( myBitmap1 != null && !myBitmap1.isRecycled() ) myBitmap1.recycle();
	}

	/**
	 * Static, so one decoded background is shared by all instances of this screen.
	 */
	private static Bitmap myBitmap1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("Bingo","MKHomeSCN onCreate "+savedInstanceState);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_screen);

		FontHelper.applyFont(this, findViewById(R.id.home_screen));

		// Recycles any bitmap still held in the static field, such as one from an earlier
		// instance, before this one decodes a replacement.
		gc();
		if (Configuration.ORIENTATION_LANDSCAPE == getResources()
				.getConfiguration().orientation) {
			myBitmap1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_01);
		} else {
			myBitmap1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.main_straight_01);
		}
		ImageView myImageView = (ImageView) findViewById(R.id.fullscreen_content);
		myImageView.setImageBitmap(myBitmap1);

		// Stays empty if the package lookup fails, so the label then ends with a trailing space.
		// Otherwise a versionName of 1.2 gives V1.2.
		String versionName = "";

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = "V"+pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView vn = (TextView) findViewById(R.id.vn);
		vn.setText(getString(R.string.app_full_name) + " "
				+ getString(R.string.app_name) + " " + versionName);

		// The order of these tests matters. A name ending in N PLUS does not end in N, so it falls
		// through to the second test. It does end in S, so it would get the S colour if that test
		// came first.
		if (getString(R.string.app_name).endsWith("N")) {
			vn.setTextColor(Color.rgb(0, 210, 128));
		} else if (getString(R.string.app_name).endsWith("N PLUS")) {
			vn.setTextColor(Color.rgb(0, 230, 128));
		} else if (getString(R.string.app_name).endsWith("S")) {
			vn.setTextColor(Color.rgb(0, 200, 255));
		}
		// These are separate ifs, not else-ifs, so a D or Analyzer ending replaces any colour set
		// above. A name that matches none of the tests keeps the layout's colour.
		if (getString(R.string.app_name).endsWith("D")) {
			vn.setTextColor(Color.RED);
		}
		if (getString(R.string.app_name).endsWith("Analyzer")) {
			vn.setTextColor(Color.GREEN);
		}

		findViewById(R.id.home_web).setOnClickListener(this);
		findViewById(R.id.home_feedbk).setOnClickListener(this);
		findViewById(R.id.home_info).setOnClickListener(this);
		findViewById(R.id.home_browse).setOnClickListener(this);
		findViewById(R.id.home_measure).setOnClickListener(this);
		Log.v("Bingo","MKHomeSCN onCreate");
	}

	@Override
	public void onClick(View v) {
		// Picks the action by view id; an id that matches no branch does nothing.
		int vid = v.getId();
		if (vid == R.id.home_feedbk) {
			String emailaddress = getString(R.string.app_emailaddress);
			String subject = String.format(getString(R.string.user_feedback),
					getString(R.string.app_name));

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailaddress });
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, "");
			try {
				// The chooser lets the user pick an email app. If no app can handle the intent, a
				// toast is shown instead.
				startActivity(Intent.createChooser(i, subject));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}
		} else if (vid == R.id.home_web) {
			String weblink = getString(R.string.app_weblink);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
		} else if (vid == R.id.home_info) {
			startActivity(new Intent(this, MKInfoSCN.class));
		} else if (vid == R.id.home_measure) {
			// Opens the diagrams screen with the measure flag set; the browse branch below opens
			// it without the flag.
			Intent it = new Intent(this, MKDiagramsSCN.class);
			it.putExtra(MEASURE, true);
			startActivity(it);
		} else if (vid == R.id.home_browse) {
			startActivity(new Intent(this, MKDiagramsSCN.class));
		}
	}
}
