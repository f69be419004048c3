/*
 * Shows measured light data in a set of switchable diagram views. It opens one stored measurement
 * file, or two files for comparison, and sends measure, dark, status and set-time commands over
 * Wi-Fi (UprTelnetClient) or Bluetooth (UprMKBtSocketClient); the app_name suffix picks which.
 * Each command first shows a progress dialog held in cmd_dlg, and the client later calls
 * commandDone, which dismisses it and routes the result by file name. Loaded files flow through
 * setLog or addLog into MKLog or MKLogDictionary and are pushed to every diagram that exists. The
 * static currentDiag and initLogName carry the visible diagram and last file across activity
 * recreation.
 */
package com.nordatra.rd.uspectrum.mk350s;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatra.rd.spectrometer.commonlib.ColorTableItemSelector;
import com.nordatra.rd.spectrometer.commonlib.SettingFragment;
import com.nordatra.rd.spectrometer.commonlib.TransmitFragment;
import com.nordatra.rd.spectrometer.commonlib.checker.CheckerSettings;
import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.diagram.DiagramContainer;
import com.nordatra.rd.spectrometer.commonlib.diagram.bar.CriDiagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.list.ColorTableListView;
import com.nordatra.rd.spectrometer.commonlib.diagram.list.PPFListView;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.BinDiagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.CIE1931Diagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.CIE1976Diagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.ExposureDiagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.FilterDiagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.NewFlickerDiagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.TM30Diagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.spectrum.SpectrumDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;
import com.nordatra.rd.spectrometer.commonlib.mklog.MKLogListView;
import com.nordatra.rd.spectrometer.commonlib.mklog.MKLogViewer;
import com.nordatra.rd.spectrometer.commonlib.net.UprMKBtSocketClient;
import com.nordatra.rd.spectrometer.commonlib.net.UprMKSocketClient;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

/**
 * Serves three roles: the log list calls it as MKLogViewer, the network clients report to it
 * through the telnet state handle, and each diagram calls it as DiagramContainer for paging,
 * colours and alerts.
 */
public class MKDiagramsSCN extends SCN implements UprTelnetClient.TelnetStateHandle, MKLogViewer, DiagramContainer {

	final Random random = new Random();

	// Last opened log file, restored when the screen is created again.
	static String initLogName;
	/**
	 * Static, so it outlives one activity instance; onCreate uses it to reselect the same diagram
	 * when the activity is recreated with a saved state, and prePage, nextPage and onClickMeasure
	 * compare it by identity with the diagram fields.
	 */
	static View currentDiag;
	/**
	 * Title text meaning no file is open; onClickEmail refuses to send while the title equals it.
	 */
	static final String ACTION_BAR_NONE = "---";

	static final int SEQ_TEST_MAX_COUNT = 0;
	static final int SEQ_TEST_INTERVAL = 1000;
	static final int LIST_ITEM_COLOR = Color.BLACK;
	static final float TITLE_TEXT_RATIO = 0.6f;
	static final boolean DEBUG = false;
	static int contMeasCount = 0;

	/**
	 * addLog accepts a file only while the dictionary holds at most this many entries, so with 1
	 * compare mode shows at most two files.
	 */
	static final int MAX_LOG_MULTI_SELECT = 1;
	// Debug mode marks
	static final boolean FORCE_BT_MODE = false;
	static final boolean FORCE_SD_MODE = false;

	/**
	 * Kept as fields so tool buttons can cancel toolsAlert before running their own action, and so
	 * dark and Bluetooth dialogs can be rebuilt on each use.
	 */
	AlertDialog toolsAlert, btAlert, darkAlert;
	/**
	 * Shared slot for the current command or message dialog; each show method overwrites it, and
	 * commandDone dismisses whatever it holds when a reply arrives.
	 */
	AlertDialog cmd_dlg;
	/**
	 * Title of the running command, saved so the done alert in commandDone can repeat it.
	 */
	String cmd_dlg_title;
	/**
	 * Name of the red (first) file in compare mode, captured before a new measurement so
	 * commandDone can select it again next to the new result.
	 */
	String compareA;
	ImageButton modeBtn;
	TextView tipFrame;

	// Fragment items
	MK350SLog MKLog = new MK350SLog();
	/**
	 * Insertion order matters: addLog and removeLog colour entries by position through
	 * getTheColor, so the first file is red and the second green.
	 */
	LinkedHashMap<String, MK350Log> MKLogDictionary = new LinkedHashMap<String, MK350Log>();
	MKLogListView logListView;

	// Diagrams Fragments
	CIE1931Diagram cie1931Diagram;
	CIE1976Diagram cie1976Diagram;
	SpectrumDiagram spectrumDiagram;
	PPFListView ppflistTable;
	CriDiagram criDiagram;
	ColorTableListView colorDescTable;
	BinDiagram binDiagram;
	TM30Diagram tm30Diagram;
	NewFlickerDiagram newFlickerDiagram;
	FilterDiagram filterDiagram;
	ExposureDiagram exposureDiagram;
	TransmitFragment transmitFragment;
	/**
	 * Stored but not read elsewhere in this class; onCreate checks its own parameter to tell a
	 * fresh start from a recreation.
	 */
	Bundle savedInstanceState;

	// Misc
	Rect oriRect;

	/**
	 * Tints an image button by multiplying its colours with a lighting filter: the first constant
	 * marks an active mode, white leaves the image as drawn.
	 */
	void hightLightButton(ImageButton b, boolean highlight) {
		if (highlight)
			b.setColorFilter(new LightingColorFilter(0xFFFF9F00, 0));
		else
			b.setColorFilter(new LightingColorFilter(Color.WHITE, 0));
	}

	/**
	 * Builds the screen in order: size the scroll pages, wire every button, look up the diagrams
	 * and give each this container, then open a file and pick the first diagram. Many steps sit in
	 * try blocks that swallow NoSuchFieldError or NullPointerException, so a layout or resource
	 * set lacking a control still starts; the matching field simply stays null and later code
	 * checks for that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; window features cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.diagrams_screen);

		FontHelper.applyFont(this, findViewById(R.id.diagrams_screen));

		// Making each menu page at least as wide (portrait) or as tall (landscape) as the display
		// lets one scroll step show exactly one page of buttons.
		try {
			LinearLayout ll = (LinearLayout) findViewById(R.id.scroll_page1);
			if (ll != null)
				ll.setMinimumWidth(getWindowManager().getDefaultDisplay()
						.getWidth());

			LinearLayout ll2 = (LinearLayout) findViewById(R.id.scroll_page2);
			if (ll2 != null)
				ll2.setMinimumWidth(getWindowManager().getDefaultDisplay()
						.getWidth());

			// Landscape pages get the display height minus twice this value, so a 720-pixel-high
			// display gives a minimum of 660.
			int menu_height = 30;
			Log.v("Magic", "bar height = " + menu_height);
			LinearLayout ll3 = (LinearLayout) findViewById(R.id.scroll_land_page1);
			if (ll3 != null)
				ll3.setMinimumHeight(getWindowManager()
						.getDefaultDisplay().getHeight() - menu_height*2);

			LinearLayout ll4 = (LinearLayout) findViewById(R.id.scroll_land_page2);
			if (ll4 != null)
				ll4.setMinimumHeight(getWindowManager()
						.getDefaultDisplay().getHeight() - menu_height*2);

		} catch (NoSuchFieldError e) {
		} catch (NullPointerException e) {
		}

		try {
		// Next-page buttons scroll the menu to its second page and then select that page's first
		// diagram, which differs with the app_name suffix.
		findViewById(R.id.btn_nextpage).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								setScrollPageTwo();
								if(getString(R.string.app_name).endsWith("CV600")){
									try{
										if(findViewById(R.id.btn_newFlicker) != null)
											onClickNewFlicker(findViewById(R.id.btn_newFlicker));
									}catch(Exception e){}
								}else if(getString(R.string.app_name).endsWith("N PLUS")){
									if(findViewById(R.id.btn_filter) != null)
										onClickFilter(findViewById(R.id.btn_filter));
								}else{
									if(findViewById(R.id.btn_bin) != null)
									onClickBin(findViewById(R.id.btn_bin));
								}
							}
						});
		// Previous-page buttons return to the first page and select the CRI diagram, if the layout
		// has its button.
		findViewById(R.id.btn_prepage).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								setScrollPageOne();
								if(findViewById(R.id.btn_cri) != null)
									onClickCri(findViewById(R.id.btn_cri));
							}
						});
		} catch (NoSuchFieldError e) {
		} catch (NullPointerException e) {
		}
		
		try {
			findViewById(R.id.btn_land_nextpage).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									setScrollPageTwo();
									if(getString(R.string.app_name).endsWith("CV600")){
										if(findViewById(R.id.btn_newFlicker) != null)
											onClickNewFlicker(findViewById(R.id.btn_newFlicker));
									}else if(getString(R.string.app_name).endsWith("N PLUS")){
										if(findViewById(R.id.btn_filter) != null)
											onClickFilter(findViewById(R.id.btn_filter));
									}else{
										if(findViewById(R.id.btn_bin) != null)
											onClickBin(findViewById(R.id.btn_bin));
									}
								}
							});
			findViewById(R.id.btn_land_prepage).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									setScrollPageOne();
									if(findViewById(R.id.btn_cri) != null)
										onClickCri(findViewById(R.id.btn_cri));
								}
							});
			} catch (NoSuchFieldError e) {
			} catch (NullPointerException e) {
			}
		
		// These two static calls run before the log list is refreshed, so the list sees whatever
		// files and item settings they prepare.
		MK350SLog.modifyItembyAppName(this);
		MK350Log.copyDummy(this, getResources());

		// ------------------MK Log List Fragment----------------------------
		// remember to set a delegate
		logListView = (MKLogListView) findViewById(R.id.diag_logs);
		// The list calls back into setLog, addLog and removeLog through this delegate, so it has
		// to be set before the list can deliver any selection.
		logListView.viewerDelegate = this;
		// Hidden until onClickShowLogList makes it visible and animates its frame in.
		logListView.setVisibility(View.INVISIBLE);
		logListView.refreshLogList();
		
		findViewById(R.id.btn_logswitch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickShowLogList(v);
					}
				});
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickBack(v);
					}
				});

		// -----------------------Diagram Buttons----------------------------
		
		
		try{
		findViewById(R.id.btn_ppflist).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickPPFlist(v);
					}
				});
		}catch(NoSuchFieldError e){}catch(NullPointerException e){}
		
		findViewById(R.id.btn_basic).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickBasic(v);
					}
				});
		findViewById(R.id.btn_spectrum).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickSpectrum(v);
					}
				});
		findViewById(R.id.btn_cie1931).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickCie1931(v);
					}
				});
		findViewById(R.id.btn_cie1976).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickCie1976(v);
					}
				});
		try {
		findViewById(R.id.btn_cri).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickCri(v);
					}
				});
		} catch (NoSuchFieldError e) {
		} catch (NullPointerException e) {
		}
		try {
			findViewById(R.id.btn_bin).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickBin(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		try {
			findViewById(R.id.btn_tm30).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickTM30(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		try {
			findViewById(R.id.btn_newFlicker).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickNewFlicker(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		try {
			findViewById(R.id.btn_filter).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickFilter(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		try {
			findViewById(R.id.btn_exposure).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickExposure(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		try {
			findViewById(R.id.btn_transmit).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickTransmit(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		
		
		// The four views looked up without a try block are required: later code calls them without
		// null checks.
		cie1931Diagram = (CIE1931Diagram) findViewById(R.id.diagCie1931);
		cie1976Diagram = (CIE1976Diagram) findViewById(R.id.diagCie1976);
		spectrumDiagram = (SpectrumDiagram) findViewById(R.id.diagSpectrum);
		colorDescTable = (ColorTableListView) findViewById(R.id.diagBasic);
		// Each optional diagram sits in its own try, so one missing R.id field only leaves that
		// diagram null while the rest still get their container.
		try{
		ppflistTable = (PPFListView) findViewById(R.id.diagPPFList);
		ppflistTable.setDiagramContainer(this);
		}catch(NoSuchFieldError e){}
		try {
		binDiagram = (BinDiagram) findViewById(R.id.diagBin);
		binDiagram.setDiagramContainer(this);
		} catch (NoSuchFieldError e) {
		}
		try {
		tm30Diagram = (TM30Diagram) findViewById(R.id.diagTm30);
		tm30Diagram.setDiagramContainer(this);
		} catch (NoSuchFieldError e) {
		}
		try {
		newFlickerDiagram = (NewFlickerDiagram) findViewById(R.id.diagNewFlicker);
		newFlickerDiagram.setDiagramContainer(this);
		} catch (NoSuchFieldError e) {
		}
		try {
		filterDiagram = (FilterDiagram) findViewById(R.id.diagFilter);
		filterDiagram.setDiagramContainer(this);
		} catch (NoSuchFieldError e) {
		}
		try {
		exposureDiagram = (ExposureDiagram) findViewById(R.id.diagExposure);
		exposureDiagram.setDiagramContainer(this);
		} catch (NoSuchFieldError e) {
		}
		try {
		criDiagram = (CriDiagram) findViewById(R.id.diagCri);
		criDiagram.setDiagramContainer(this);
		} catch (NoSuchFieldError e) {
		}

		// Giving each diagram this container lets it call back for colours, paging and alerts.
		cie1931Diagram.setDiagramContainer(this);
		cie1976Diagram.setDiagramContainer(this);
		spectrumDiagram.setDiagramContainer(this);
		colorDescTable.setDiagramContainer(this);

		// The action bar title already names the file, so the diagrams skip drawing their own
		// titles.
		cie1931Diagram.shouldDrawTitle = false;
		cie1976Diagram.shouldDrawTitle = false;
		if(criDiagram != null)
			criDiagram.shouldDrawTitle = false;
		spectrumDiagram.shouldDrawTitle = false;

		// Starts the tables with no data until a file is opened.
		colorDescTable.setLog(null);
		if(ppflistTable != null)
			ppflistTable.setLog(null);

		try {
		findViewById(R.id.btn_tool).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickTools(v);
					}
				});
		} catch (NoSuchFieldError e) {
		}
		
		try {
			View view = findViewById(R.id.btn_dark);
			if(view != null)
			view.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickDark(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		
		try {
			View view = findViewById(R.id.btn_get_status);
			if(view != null)
			view.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickGetStatus(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		
		try {
			View view = findViewById(R.id.btn_setting);
			if(view != null)
			view.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							onClickSetting(v);
						}
					});
		} catch (NoSuchFieldError e) {
		}
		
		findViewById(R.id.btn_measure).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickMeasure(v);
					}
				});
		findViewById(R.id.btn_email).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickEmail(v);
					}
				});
		findViewById(R.id.btn_tips).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickTip(v);
					}
				});
		findViewById(R.id.btn_save).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickSave(v);
					}
				});

		findViewById(R.id.diagTitle).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onClickActionbar(v);
					}
				});
		try {
			ImageButton b = (ImageButton) findViewById(R.id.btn_compare);
			b.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									onClickCompare(v);
								}
							});

		} catch (NoSuchFieldError e) {
		} catch (NullPointerException e) {
		}
		
		try {
			ImageButton b = (ImageButton) findViewById(R.id.btn_checker);
			// Matches the button tint to the stored checker setting at start, then re-reads the
			// setting after each toggle so the tint follows it.
			if (CheckerSettings.isCheckEnabled(this)) {
				hightLightButton(b, true);
			} else {
				hightLightButton(b, false);
			}
			b.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									onClickChecker(v);
									if (CheckerSettings.isCheckEnabled(MKDiagramsSCN.this))
										hightLightButton(((ImageButton) v), true);
									else
										hightLightButton(((ImageButton) v), false);
								}
							});

		} catch (NoSuchFieldError e) {
		}catch (NullPointerException e) {
		}

		tipFrame = (TextView) findViewById(R.id.tipframe);
		tipFrame.setBackgroundResource(R.drawable.tipframe);
		// Lets the user drag the tip box: on each move it is laid out centred on the finger. Raw
		// coordinates are screen based, so the top of the visible frame is subtracted to convert
		// them to this window. With a 200-pixel-wide box and rawX 500, the box spans 400 to 600.
		tipFrame.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int tw = tipFrame.getWidth();
				int th = tipFrame.getHeight();

				// Created once and reused for every touch event.
				if (oriRect == null)
					oriRect = new Rect();

				getWindow().getDecorView().getWindowVisibleDisplayFrame(
						oriRect);

				if (MotionEvent.ACTION_MOVE == event.getAction())
					tipFrame.layout((int) event.getRawX() - tw / 2,
							(int) event.getRawY() - oriRect.top - th / 2,
							(int) event.getRawX() + tw / 2, (int) event
									.getRawY() - oriRect.top + th / 2);
				// Consuming every event keeps the drag going; returning false would stop later
				// move events from arriving.
				return true;
			}

		});
		this.savedInstanceState = savedInstanceState;
		// restore previously opened items
		if (MKLogDictionary != null && !MKLogDictionary.isEmpty()) {
			cie1931Diagram.setLogList(MKLogDictionary);
			cie1976Diagram.setLogList(MKLogDictionary);
			spectrumDiagram.setLogList(MKLogDictionary);
			if(criDiagram != null)
				criDiagram.setLogList(MKLogDictionary);
			if (binDiagram != null)
				binDiagram.setLogList(MKLogDictionary);
			if (tm30Diagram != null)
				tm30Diagram.setLogList(MKLogDictionary);
			if (newFlickerDiagram != null)
				newFlickerDiagram.setLogList(MKLogDictionary);
			if (filterDiagram != null)
				filterDiagram.setLogList(MKLogDictionary);
			if (exposureDiagram != null)
				exposureDiagram.setLogList(MKLogDictionary);
			colorDescTable.setLogList(MKLogDictionary);
			if(ppflistTable != null)
				ppflistTable.setLogList(MKLogDictionary);
			setTitleText(String.format(
					getString(R.string.comaring_files),
					MKLogDictionary.size() + ""));
		} else if (initLogName != null && initLogName.length() > 0) {
			setLog(initLogName);
		}
		// A fresh start shows the basic table. If the launching intent carried extras it also
		// starts a measurement, otherwise it opens the log list; the 500 ms delay lets the first
		// layout finish before the dialog or slide animation starts.
		if (savedInstanceState == null) {
			onClickBasic(findViewById(R.id.btn_basic));
				if(getIntent().getExtras() != null)
					colorDescTable.postDelayed(new Runnable(){
						@Override
						public void run() {
							onClickMeasure(findViewById(R.id.btn_measure));
						}

					}, 500);
				else
					colorDescTable.postDelayed(new Runnable(){
						@Override
						public void run() {
							// Skips the toggle if the list was already opened, since
							// onClickShowLogList flips the flag and would close it.
							if(!logListFlag)
								onClickShowLogList(findViewById(R.id.btn_logswitch));
						}

					}, 500);
		} else {
			if (currentDiag instanceof CriDiagram) {
				onClickCri(findViewById(R.id.btn_cri));
			} else if (currentDiag instanceof CIE1931Diagram) {
				onClickCie1931(findViewById(R.id.btn_cie1931));
			} else if (currentDiag instanceof CIE1976Diagram) {
				onClickCie1976(findViewById(R.id.btn_cie1976));
			} else if (currentDiag instanceof SpectrumDiagram) {
				onClickSpectrum(findViewById(R.id.btn_spectrum));
			} else if (currentDiag instanceof BinDiagram) {
				onClickBin(findViewById(R.id.btn_bin));
			} else if (currentDiag instanceof TM30Diagram) {
				onClickTM30(findViewById(R.id.btn_tm30));
			} else if (currentDiag instanceof NewFlickerDiagram) {
				onClickNewFlicker(findViewById(R.id.btn_newFlicker));
			} else if (currentDiag instanceof FilterDiagram) {
				onClickFilter(findViewById(R.id.btn_filter));
			} else if (currentDiag instanceof ExposureDiagram) {
				onClickExposure(findViewById(R.id.btn_exposure));
			} else if (currentDiag instanceof ColorTableListView) {
				onClickBasic(findViewById(R.id.btn_basic));
			}
		}
	}

	/**
	 * Checking here means a set-time request raised in the settings dialog is sent as soon as the
	 * screen regains focus after that dialog closes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		setTime();
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Builds a slide that starts one full screen width off to the right (clockwise, used by
	 * nextPage) or to the left (prePage) and ends in place, lasting ANI_TIME. On a 1080-pixel-wide
	 * screen it moves from x 1080 or -1080 to 0.
	 */
	private AnimationSet showDiagramAnimation(boolean clockwise) {
		AnimationSet set = new AnimationSet(true);
		Animation animation2;
		int mv = getResources().getDisplayMetrics().widthPixels;
		if (clockwise)
			animation2 = new TranslateAnimation(mv, 0, 0, 0);
		else
			animation2 = new TranslateAnimation(-mv, 0, 0, 0);
		animation2.setDuration(ANI_TIME);

		set.addAnimation(animation2);
		return set;
	}

	/**
	 * Turns every diagram button to its off image and hides every diagram, skipping optional ones
	 * that are null or absent, so the caller can then show exactly one. Returns a 250 ms fade-in
	 * set.
	 */
	private AnimationSet hideAllDiagram() {
		// hide previous one
		((ImageButton) findViewById(R.id.btn_basic))
				.setImageResource(R.drawable.diagbtn_basic_off_02);
		((ImageButton) findViewById(R.id.btn_cie1931))
				.setImageResource(R.drawable.diagbtn_1931_off);
		((ImageButton) findViewById(R.id.btn_cie1976))
				.setImageResource(R.drawable.diagbtn_1976_off);
		((ImageButton) findViewById(R.id.btn_spectrum))
				.setImageResource(R.drawable.diagbtn_spectrum_off);
		try {
		((ImageButton) findViewById(R.id.btn_cri))
				.setImageResource(R.drawable.diagbtn_cri_off);
		} catch (NoSuchFieldError e) {
		} catch (NullPointerException e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_bin))
				.setImageResource(R.drawable.bin_off);
		} catch (NoSuchFieldError e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_transmit))
				.setImageResource(R.drawable.transmit_off);
		} catch (NoSuchFieldError e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_tm30))
				.setImageResource(R.drawable.tm30_off);
		} catch (NoSuchFieldError e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_newFlicker))
				.setImageResource(R.drawable.newflicker_off);
		} catch (NoSuchFieldError e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_filter))
				.setImageResource(R.drawable.filter_off);
		} catch (NoSuchFieldError e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_exposure))
				.setImageResource(R.drawable.exposure_off);
		} catch (NoSuchFieldError e) {
		}
		try {
		((ImageButton) findViewById(R.id.btn_ppflist))
				.setImageResource(R.drawable.diagbtn_ppf_off);
		} catch (NoSuchFieldError e) {
		}

		
		cie1931Diagram.setVisibility(View.INVISIBLE);
		cie1976Diagram.setVisibility(View.INVISIBLE);
		if(criDiagram != null)
			criDiagram.setVisibility(View.INVISIBLE);
		spectrumDiagram.setVisibility(View.INVISIBLE);
		colorDescTable.setVisibility(View.INVISIBLE);
		if(ppflistTable != null)
			ppflistTable.setVisibility(View.INVISIBLE);
		if (binDiagram != null)
			binDiagram.setVisibility(View.INVISIBLE);
		if (tm30Diagram != null)
			tm30Diagram.setVisibility(View.INVISIBLE);
		if (newFlickerDiagram != null)
			newFlickerDiagram.setVisibility(View.INVISIBLE);
		if (filterDiagram != null)
			filterDiagram.setVisibility(View.INVISIBLE);
		if (exposureDiagram != null)
			exposureDiagram.setVisibility(View.INVISIBLE);

		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);

		animation.setDuration(250);
		set.addAnimation(animation);
		return set;

	}

	/**
	 * Returns true only when the Wi-Fi supplicant has finished associating and an SSID is
	 * reported; any other state, such as scanning or disconnected, gives false.
	 */
	private boolean checkWiFiStatus() {
		boolean res = true;
		WifiManager connManager = (WifiManager) getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = connManager.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		SupplicantState ss = wifiInfo.getSupplicantState();

		if (ss == SupplicantState.COMPLETED && ssid != null) {

		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Returns true only when Bluetooth is present and on. With no adapter it shows an error; when
	 * Bluetooth is off it asks the system to turn it on and returns false, so the user must press
	 * the command again after enabling it.
	 */
	boolean checkBtStatus() {
		boolean res = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			showBtErrorAlert();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, UprMKBtSocketClient.REQUEST_ENABLE_BT);
			} else {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Only forwards to the superclass; the enable-Bluetooth request result is not acted on here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	void showBtErrorAlert() {
		String errMsg = getString(R.string.bt_not_ok);
		showErrorAlert(errMsg);
	}

	void showWiFiErrorAlert() {
		String errMsg = getString(R.string.wifi_not_ok);
		showErrorAlert(errMsg);
	}

	/**
	 * Stores the dialog in cmd_dlg, so a later commandDone dismisses this error dialog too if it
	 * is still showing.
	 */
	void showErrorAlert(String msg) {
		cmd_dlg = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.error))
				.setMessage(msg)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		cmd_dlg.setCancelable(false);
		cmd_dlg.show();
	}

	void showMsgAlert(String title, String msg) {
		cmd_dlg = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		cmd_dlg.setCancelable(false);
		cmd_dlg.show();
	}

	/**
	 * Shown after a command reply; its title is the saved cmd_dlg_title of the command that ran.
	 */
	void showCommandDoneAlert(String title) {
		cmd_dlg = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(title)
				.setMessage(getString(R.string.cmd_ok))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		cmd_dlg.setCancelable(false);
		cmd_dlg.show();
	}

	/**
	 * Asks the user to cover the sensor before dark calibration; only OK goes on to pick a device
	 * and send the DARK command.
	 */
	void btShowDarkCommandAlert(final String title) {
		// 'this' is the Activity
		darkAlert = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.dark_k))
				.setMessage(
						String.format(getString(R.string.put_cover),
								getString(R.string.app_name)))
				.setNegativeButton(getString(R.string.cancel), null)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								btShowCommandAlertAndTrigger(title,
										UprMKSocketClient.COMMAND.DARK);
							}
						}).create();
		darkAlert.setCancelable(false);
		darkAlert.show();
	}

	/**
	 * Sends a command over Bluetooth. If the last connected device still answers, it sends at once
	 * and shows progress; otherwise it shows the bonded-device list and sends after a pick.
	 */
	void btShowCommandAlertAndTrigger(final String title,
			final UprMKSocketClient.COMMAND type) {
		// 'this' is the Activity
		// cmd_dlg_title is reused as the title of the done alert in commandDone.
		cmd_dlg_title = title; // save the title for dialog

		// check available bt devices
		UprMKBtSocketClient.getInstance(this).refreshBondedDevice();

		// The list adapter is static in the client and was just refilled by refreshBondedDevice,
		// so the dialog shows the current bonded devices.
		btAlert = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(title)
				.setAdapter(UprMKBtSocketClient.arrayAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String strName = UprMKBtSocketClient.arrayAdapter
										.getItem(which);
								// extract device address
								String strMac = strName
										.substring(strName.indexOf("\n") + 1 < strName
												.length() ? strName
												.indexOf("\n") + 1 : strName
												.length());

								// The address must be set before btTrigger, which uses it to open
								// the connection.
								btSetDeviceByMac(strMac);
								btTrigger(type);
								showCommandAlert(title);
							}
						})
				.setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		btAlert.setCancelable(true);
		// check last sucessful connection
		if (UprMKBtSocketClient.getInstance(this).checkIfLatestConnectedBleAlive()) {
			btTrigger(type);
			showCommandAlert(title);
		} else {
			btAlert.show();
		}
	}

	/**
	 * Shows a progress dialog with no buttons that cannot be cancelled; it stays until commandDone
	 * or another show method replaces cmd_dlg. Its message names the Wi-Fi SSID, or a fixed label
	 * when the app_name ends in "D" and Bluetooth is used.
	 */
	void showCommandAlert(String title) {
		String ssid;
		if (getString(R.string.app_name).endsWith("D")) {
			ssid = "bluetooth";
		} else {
			WifiManager connManager = (WifiManager) getApplication()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = connManager.getConnectionInfo();
			ssid = wifiInfo.getSSID();
		}
		cmd_dlg_title = title; // save the title for dialog
		cmd_dlg = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(title)
				.setMessage(
						String.format(getString(R.string.connecting_to), ssid))
				.create();
		// The progress bar is centred inside a relative layout used as the dialog's custom view.
		ProgressBar progressbar = new ProgressBar(this);
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(progressbar, rlp);
		cmd_dlg.setView(rl);
		cmd_dlg.setCancelable(false);
		cmd_dlg.show();
	}

	/**
	 * Tapping the title offers to rename the open file, but only when the title ends in lower-case
	 * or upper-case ".xls"; mixed case such as ".Xls" and the "---" placeholder are ignored.
	 */
	void onClickActionbar(View v) {
		final String fn = ((TextView) v).getText().toString();

		if (fn.endsWith(".XLS".toLowerCase())
				|| fn.endsWith(".XLS".toUpperCase())) {

			final EditText input = new EditText(this);
			input.setLines(1);

			AlertDialog renameLogAlert = getDialgBuilder()
					.setIcon(R.drawable.ic_launcher)
					.setTitle(getString(R.string.rename_record))
					.setMessage(getString(R.string.input_new_name))
					.setView(input)
					.setNegativeButton(getString(R.string.cancel), null)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String value = input.getText().toString();

									// Renames inside the document directory, then opens the file
									// under its new name and refreshes the list so it shows the
									// change.
									File from = new File(UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this),
											fn);
									File dest = new File(UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this),
											value + ".XLS");
									from.renameTo(dest);

									setLog(value + ".XLS");
									logListView.refreshLogList();
								}
							}).create();
			renameLogAlert.setCancelable(false);
			renameLogAlert.show();
		}
	}

	/**
	 * Moves the last result file wifiSD.XLS to a new name and returns that name with ".XLS" added.
	 * A null name is replaced by a timestamp built from year, month, day, hour, minute and second;
	 * Calendar months start at 0, hence the +1. renameMeasurement("_wifiSD") returns
	 * "_wifiSD.XLS".
	 */
	String renameMeasurement(String fn) {
		String ret = fn;
		if (ret == null) {
			Calendar c = Calendar.getInstance();
			fn = String.format(Locale.getDefault(),
					"ESPD%4d_%02d%02d_%02d%02d%02d", c.get(Calendar.YEAR),
					(c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND));
		}
		ret = fn + ".XLS";

		File from = new File(UprTelnetClient.getDocumentDir(this), "wifiSD.XLS");
		File dest = new File(UprTelnetClient.getDocumentDir(this), ret);
		from.renameTo(dest);

		return ret;
	}

	/**
	 * Saves the last measurement under a lasting name. With auto naming it renames at once and
	 * reports the name; otherwise it prompts for a name. If wifiSD.XLS does not exist it shows a
	 * not-found message; the first dialog is reused for that message and for auto naming.
	 */
	void onClickSave(View v) {
		AlertDialog saveLogByNameAlert = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.save_record))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();

		File src = new File(UprTelnetClient.getDocumentDir(this), "wifiSD.XLS");
		if (src.exists()) {
			if (SettingFragment.isAutoNaming(this)) {

				String newname = renameMeasurement(null);
				saveLogByNameAlert.setMessage(String.format(
						getString(R.string.saving_last_meas), newname));
				logListView.refreshLogList();

				saveLogByNameAlert.setCancelable(false);
				saveLogByNameAlert.show();
			} else {
				final EditText input = new EditText(this);
				input.setLines(1);
				saveLogByNameAlert = getDialgBuilder()
						.setIcon(R.drawable.ic_launcher)
						.setTitle(getString(R.string.save_record))
						.setMessage(getString(R.string.input_new_name))
						.setView(input)
						.setNegativeButton(getString(R.string.cancel), null)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The typed text gets ".XLS" added both by
										// renameMeasurement and in the setLog call, so the file
										// that is opened matches the renamed one.
										String value = input.getText()
												.toString();
										renameMeasurement(value);
										setLog(value + ".XLS");
										logListView.refreshLogList();
									}
								}).create();
				saveLogByNameAlert.setCancelable(false);
				saveLogByNameAlert.show();
			}
		} else {
			saveLogByNameAlert.setMessage(getString(R.string.last_meas_not_found));
			saveLogByNameAlert.setCancelable(false);
			saveLogByNameAlert.show();
		}
	}

	void onClickBack(View v) {
		finish();
	}

	/**
	 * Starts a measurement. The Bluetooth path runs when app_name ends in "D"; otherwise Wi-Fi
	 * must be connected, and the visible diagram decides which telnet command is sent. Its result
	 * arrives later in commandDone.
	 */
	void onClickMeasure(View v) {
		Log.e("Bingo", " onClickMeasure " + getString(R.string.app_name));
		if (getString(R.string.app_name).endsWith("D")) {
			if (checkBtStatus()) {
				btShowCommandAlertAndTrigger(getString(R.string.measurement),
						UprMKSocketClient.COMMAND.MEASURE);
			}
		} else {
			if (checkWiFiStatus()) {
				// In compare mode the next result overwrites wifiSD.XLS, so the red (first) file's
				// name is recorded first and, if it is that same file, it is renamed out of the
				// way.
				if (isCompareMode()) {
					Log.e("Bingo", "compare mode measurement ");
					// save the existing color indicator
					compareA = "";

					for (MK350Log tmpLog : MKLogDictionary.values()) {
						// getTheColor(0) is red, the colour addLog gives the first file added.
						if (tmpLog.lineColor == getTheColor(0)) {
							compareA = tmpLog.name;

							if (compareA.equals("wifiSD.XLS")) {
								// rename the existing A log in the first round
								// of compare mode
								compareA = renameMeasurement("_wifiSD");
							}
						}
					}
				}
				// Sends the measure command only when app_name ends in one of these suffixes; each
				// special diagram gets its own command with parameters read from that diagram.
				if (getString(R.string.app_name).endsWith("N")
						|| getString(R.string.app_name).endsWith("S")
						|| getString(R.string.app_name).endsWith("CV600")
						|| getString(R.string.app_name).endsWith("PPF Analyzer")) {
					if(currentDiag== newFlickerDiagram){
						showCommandAlert("Flicker measure");
						UprTelnetClient
						.triggerFlickerFree(MKDiagramsSCN.this, MKDiagramsSCN.this,
								newFlickerDiagram.getParamsflicker());
					}else if(currentDiag == filterDiagram){
						showCommandAlert("Filter measure");
						UprTelnetClient
						.triggerFilter(MKDiagramsSCN.this, MKDiagramsSCN.this,
								filterDiagram.getParamsFilter());
					}else if(currentDiag == exposureDiagram){
						showCommandAlert("Exposure measure");
						UprTelnetClient
						.triggerExposure(MKDiagramsSCN.this, MKDiagramsSCN.this,
								exposureDiagram.getParamsExposure());
					}else if(currentDiag == tm30Diagram){
						showCommandAlert("TM30 measure");
						UprTelnetClient
						.triggerTm30(MKDiagramsSCN.this, MKDiagramsSCN.this);
					}else{
						showCommandAlert(getString(R.string.measurement));
						UprTelnetClient
								.triggerMeasurement(MKDiagramsSCN.this,
										MKDiagramsSCN.this);
					}
				}
			} else {
				showWiFiErrorAlert();
			}
		}
	}

	/**
	 * Posted so the title and the diagram views are read after pending layout work. It sends the
	 * open file, extra data files for some app_name suffixes, an optional checker table and a JPEG
	 * snapshot of each existing diagram through the system chooser. The fsmask view is shown while
	 * the files are built and hidden before the chooser opens.
	 */
	void onClickEmail(View v) {
		colorDescTable.post(new Runnable() {
			@Override
			public void run() {
				final String currentLogName = ((TextView) findViewById(R.id.diagTitle))
						.getText().toString();
				if (!currentLogName.equals(ACTION_BAR_NONE)) {

					findViewById(R.id.fsmask).setVisibility(View.VISIBLE);

					String subject = String.format(
							getString(R.string.meas_report),
							getString(R.string.app_name));
					final Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
					i.setType("message/rfc822");

					i.putExtra(Intent.EXTRA_SUBJECT, subject);
					i.putExtra(Intent.EXTRA_TEXT, "");

					// Attach files
					ArrayList<Uri> uris = new ArrayList<Uri>();

					// The same list object is put in the intent and filled afterwards by the code
					// below.
					i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

					Uri uri = Uri.fromFile(new File(UprTelnetClient
							.getDocumentDir(MKDiagramsSCN.this)
							+ "/" + currentLogName));
					uris.add(uri);

					// The extra data files are added by fixed name without checking that they
					// exist.
					if (getString(R.string.app_name).endsWith("CV600")) {
						try {
							Uri uriFlicker = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/flickerfreeData.xls"));
							uris.add(uriFlicker);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Uri uriFilter = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/filterData.xls"));
							uris.add(uriFilter);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Uri uriExposure = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/ExposureData.xls"));
							uris.add(uriExposure);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Uri uriTm30 = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/TM30_GRAPHIC.xls"));
							uris.add(uriTm30);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (getString(R.string.app_name).endsWith("N PLUS")) {

						try {
							Uri uriFilter = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/filterData.xls"));
							uris.add(uriFilter);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							Uri uriTm30 = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/TM30_GRAPHIC.xls"));
							uris.add(uriTm30);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else if(getString(R.string.app_name).endsWith("MK350S") ){
						try {
							Uri uriTm30 = Uri.fromFile(new File(
									UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/TM30_GRAPHIC.xls"));
							uris.add(uriTm30);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// With checker mode on, writes the checker table to a file named from the log
					// name before its first dot; "run1.XLS" gives "run1_CHK.XLS".
					if (CheckerSettings.isCheckEnabled(MKDiagramsSCN.this)) {
						String crs = colorDescTable.getCheckerTableString();
						FileWriter f;
						try {
							String chkfn = currentLogName.substring(0,
									currentLogName.indexOf("."))
									+ "_CHK.XLS";
							f = new FileWriter(new File(UprTelnetClient
									.getDocumentDir(MKDiagramsSCN.this)
									+ "/" + chkfn));
							f.write(crs);
							f.flush();
							f.close();
							Uri checkerUri = Uri
									.fromFile(new File(UprTelnetClient
											.getDocumentDir(MKDiagramsSCN.this)
											+ "/" + chkfn));
							uris.add(checkerUri);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// generate jpg files
					// resize and save
					View[] tmpList = { colorDescTable, spectrumDiagram,
							cie1931Diagram, cie1976Diagram, criDiagram, ppflistTable,tm30Diagram };
					String[] nameList = { "basic", "spectrum", "CIE1931",
							"CIE1976", "CRI" , "PPF", "TM30"};
					for (int j = 0; j < tmpList.length; j++) {
						if (tmpList[j] != null) {
							tmpList[j].setDrawingCacheEnabled(true);
							Bitmap b = tmpList[j].getDrawingCache();
							// Scales to 320 pixels wide and keeps the aspect ratio: a 640x960
							// cache becomes 320x480.
							b = Bitmap.createScaledBitmap(b, 320,
									320 * b.getHeight() / b.getWidth(), true);
							try (FileOutputStream jpg = new FileOutputStream(
												new File(
														UprTelnetClient
																.getDocumentDir(MKDiagramsSCN.this),
														nameList[j]
																+ ".jpg"))) {
								b.compress(
										Bitmap.CompressFormat.JPEG,
										100,
										jpg);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Frees the cache bitmap once the JPEG is written.
							tmpList[j].destroyDrawingCache();
							Uri tmpUri = Uri.fromFile(new File(UprTelnetClient
									.getDocumentDir(MKDiagramsSCN.this), nameList[j]
									+ ".jpg"));
							uris.add(tmpUri);
						}
					}

					try {
						findViewById(R.id.fsmask).setVisibility(View.INVISIBLE);
						startActivity(Intent.createChooser(i, subject));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(MKDiagramsSCN.this,
								"There are no email clients installed.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}

	/**
	 * Toggles the tip box. Its text size is the diagram label size divided by screen density,
	 * since setTextSize takes scaled units; a 30-pixel label at density 2.0 gives 15. The text is
	 * refilled from MKLog, or zeros when MKLog is null.
	 */
	void onClickTip(View v) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		tipFrame.setTextSize(cie1931Diagram.LABEL_FONT_SIZE / dm.density);
		if (tipFrame.getVisibility() == View.VISIBLE) {

			tipFrame.setVisibility(View.GONE);

		} else {
			tipFrame.setVisibility(View.VISIBLE);
		}
		if (MKLog != null) {
			resetTipFrameText(MKLog.cct, MKLog.cri, MKLog.lux, MKLog.lambdaP, MKLog.footCandle);
		}else
			resetTipFrameText(0, 0.0f, 0.0f, 0,0.0f);
		
	}

	/**
	 * Stored in a static field of the client, so the chosen device stays in effect for later
	 * Bluetooth commands.
	 */
	void btSetDeviceByMac(String Mac) {
		UprMKBtSocketClient.mBtAddress =Mac;
	}

	/**
	 * Maps a command to the Bluetooth client call; any type other than STATUS, DARK and SETTIME,
	 * including MEASURE, starts a measurement.
	 */
	void btTrigger(UprMKSocketClient.COMMAND type) {
		if (type == UprMKSocketClient.COMMAND.STATUS)
			UprMKBtSocketClient.getInstance(this).triggerGetStatus(this,
					MKDiagramsSCN.this, getString(R.string.app_name));
		else if (type == UprMKSocketClient.COMMAND.DARK)
			UprMKBtSocketClient.getInstance(this).triggerDarkCalibration(this,
					MKDiagramsSCN.this, getString(R.string.app_name));
		else if (type == UprMKSocketClient.COMMAND.SETTIME)
			UprMKBtSocketClient.getInstance(this)
					.triggerSetTime(this, MKDiagramsSCN.this, getString(R.string.app_name));
		else
			UprMKBtSocketClient.getInstance(this).triggerMeasurement(this,
					MKDiagramsSCN.this, getString(R.string.app_name));
	}

	// ----------------------Tools Alert---------------------------------------

	void onClickDark(View v) {
		// Bluetooth builds reuse the Bluetooth dark dialog; Wi-Fi builds check the connection,
		// then ask for the cover before sending dark calibration over telnet.
		if (getString(R.string.app_name).endsWith("D")) {
			btShowDarkCommandAlert(getString(R.string.dark_k));
		} else {
			if (checkWiFiStatus()) {
				darkAlert = getDialgBuilder()
						.setIcon(R.drawable.ic_launcher)
						.setTitle(getString(R.string.dark_k))
						.setMessage(
								String.format(getString(R.string.put_cover),
										getString(R.string.app_name)))
						.setNegativeButton(getString(R.string.cancel), null)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										showCommandAlert(getString(R.string.dark_k));
										if (getString(R.string.app_name)
												.endsWith("N")
												|| getString(R.string.app_name)
														.endsWith("S")
												|| getString(R.string.app_name)
														.endsWith("CV600")
												|| getString(R.string.app_name)
														.endsWith("Analyzer"))
											UprTelnetClient
													.triggerDarkCalibration(
															MKDiagramsSCN.this,
															MKDiagramsSCN.this);
									}
								}).create();
				darkAlert.setCancelable(false);
				darkAlert.show();
			} else {
				showWiFiErrorAlert();
			}
		}
	}

	/**
	 * Requests device status; the reply arrives in commandDone as statusack.cfg and is shown as a
	 * message.
	 */
	void onClickGetStatus(View v) {
		if (getString(R.string.app_name).endsWith("D")) {
			btShowCommandAlertAndTrigger(getString(R.string.status),
					UprMKSocketClient.COMMAND.STATUS);
		} else {
			if (checkWiFiStatus()) {
				showCommandAlert(getString(R.string.status));
				if (getString(R.string.app_name).endsWith("N")
						|| getString(R.string.app_name).endsWith("S")
						|| getString(R.string.app_name).endsWith("CV600")
						|| getString(R.string.app_name).endsWith("Analyzer"))
					UprTelnetClient.triggerGetStatus(MKDiagramsSCN.this,
							MKDiagramsSCN.this);
			} else {
				showWiFiErrorAlert();
			}
		}
	}

	void onClickSetting(View v) {

		// The setting dialog is created for its side effect; the object is not kept.
		new SettingFragment(this, this);
	}

	/**
	 * Sends the device clock once per request: the ready flag is cleared before sending, so later
	 * focus changes do not send it again. Only builds whose app_name ends in "D" send it here.
	 */
	void setTime() {
		if (SettingFragment.isReadySetTime(this)) {
			SettingFragment.resetReadySetTime(this);
			if (getString(R.string.app_name).endsWith("D")) {
				if (checkBtStatus()) {
					btShowCommandAlertAndTrigger(getString(R.string.settings),
							UprMKSocketClient.COMMAND.SETTIME);
				}
			}
		}
	}

	/**
	 * Lets the user pick the default Bluetooth device without sending a command; the choice only
	 * updates the stored address.
	 */
	void onClickSetDefaultLink(View v) {
		UprMKBtSocketClient.getInstance(this).refreshBondedDevice();

		btAlert = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle("available devices")
				.setAdapter(UprMKBtSocketClient.arrayAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String strName = UprMKBtSocketClient.arrayAdapter
										.getItem(which);
								// extract device address
								String strMac = strName
										.substring(strName.indexOf("\n") + 1 < strName
												.length() ? strName
												.indexOf("\n") + 1 : strName
												.length());

								// remember the selected device address
								btSetDeviceByMac(strMac);
							}
						})
				.setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		btAlert.setCancelable(true);
		btAlert.show();
	}

	void onClickColorTableSelector(View v) {
		new ColorTableItemSelector(this, colorDescTable);
	}

	/**
	 * Builds the tools dialog. Each button first cancels the dialog and then runs its action;
	 * buttons that do not apply to the current app_name suffix are hidden rather than left without
	 * a handler.
	 */
	void onClickTools(View v) {
		View input = LayoutInflater.from(this).inflate(R.layout.tools_dialog,
				null);
		Button btn_setting = (Button) input.findViewById(R.id.btn_setting);
		Button btn_dark = (Button) input.findViewById(R.id.btn_dark);
		Button btn_getStatus = (Button) input.findViewById(R.id.btn_get_status);
		Button btn_basicListSetting = (Button) input
				.findViewById(R.id.btn_ctselect);
		Button btn_checkerSetting = (Button) input
				.findViewById(R.id.btn_checksett);

		Button btn_SetDefaultLink = (Button) input.findViewById(R.id.btn_setdefaultlink);

		btn_getStatus.setText(getString(R.string.app_name) + " "
				+ getString(R.string.status));

		btn_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(toolsAlert != null)
					toolsAlert.cancel();
				onClickSetting(v);
			}
		});
		btn_dark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(toolsAlert != null)
					toolsAlert.cancel();
				onClickDark(v);
			}
		});

		btn_getStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(toolsAlert != null)
					toolsAlert.cancel();
				onClickGetStatus(v);
			}
		});

		if (getString(R.string.app_name).endsWith("D")) {
			btn_SetDefaultLink.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(toolsAlert != null)
						toolsAlert.cancel();
					onClickSetDefaultLink(v);
				}
			});
		} else {
			btn_SetDefaultLink.setVisibility(View.GONE);
		}

		if (getString(R.string.app_name).endsWith("S")
				|| getString(R.string.app_name).endsWith("CV600")) {
			btn_basicListSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(toolsAlert != null)
						toolsAlert.cancel();
					onClickColorTableSelector(v);
				}
			});

			if (getString(R.string.app_name).endsWith("MK350S")) {
				btn_checkerSetting
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(toolsAlert != null)
									toolsAlert.cancel();
								new CheckerSettings(MKDiagramsSCN.this, null,
										colorDescTable);
							}
						});
			} else {
				btn_checkerSetting.setVisibility(View.GONE);
			}

		} else {
			btn_basicListSetting.setVisibility(View.GONE);
			btn_checkerSetting.setVisibility(View.GONE);
		}

		toolsAlert = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getString(R.string.tools))
				.setView(input)
				.setNegativeButton(getString(R.string.cancel), null).create();
		toolsAlert.setCancelable(false);
		toolsAlert.show();
	}

	/**
	 * The diagram selectors share one pattern: hide everything, show the chosen diagram, turn its
	 * button on and record it in currentDiag. The optional ones do nothing when their diagram is
	 * null.
	 */
	void onClickPPFlist(View v) {
		if (ppflistTable != null) {
			hideAllDiagram();
			((ImageButton) v).setImageResource(R.drawable.diagbtn_ppf_on);
			ppflistTable.setVisibility(View.VISIBLE);
			currentDiag = ppflistTable;
		}
	}

	void onClickBasic(View v) {
		hideAllDiagram();
		((ImageButton) v).setImageResource(R.drawable.diagbtn_basic_on_02);
		colorDescTable.setVisibility(View.VISIBLE);
		currentDiag = colorDescTable;
	}

	void onClickCie1931(View v) {
		hideAllDiagram();
		((ImageButton) v).setImageResource(R.drawable.diagbtn_1931_on);
		cie1931Diagram.setVisibility(View.VISIBLE);
		currentDiag = cie1931Diagram;
	}

	void onClickCie1976(View v) {
		hideAllDiagram();
		((ImageButton) v).setImageResource(R.drawable.diagbtn_1976_on);
		cie1976Diagram.setVisibility(View.VISIBLE);
		currentDiag = cie1976Diagram;
	}

	/**
	 * Also scrolls the menu back to its first page, where the CRI button lives.
	 */
	void onClickCri(View v) {
		hideAllDiagram();
		((ImageButton) v).setImageResource(R.drawable.diagbtn_cri_on);
		criDiagram.setVisibility(View.VISIBLE);
		currentDiag = criDiagram;
		setScrollPageOne();
	}

	void onClickSpectrum(View v) {
		hideAllDiagram();
		((ImageButton) v).setImageResource(R.drawable.diagbtn_spectrum_on);
		spectrumDiagram.setVisibility(View.VISIBLE);
		currentDiag = spectrumDiagram;
	}

	/**
	 * Bin sits on the second menu page, so the menu is scrolled there after selecting it.
	 */
	void onClickBin(View v) {
		if (binDiagram != null) {
			hideAllDiagram();
			((ImageButton) v).setImageResource(R.drawable.bin_on);
			binDiagram.setVisibility(View.VISIBLE);
			currentDiag = binDiagram;
			setScrollPageTwo();
		}
	}
	
	/**
	 * The layout holds scroll_menu as a vertical ScrollView in one orientation and a
	 * HorizontalScrollView in the other; the wrong cast throws, and the catch retries with the
	 * other type. Builds whose app_name ends in "D" skip this scroll.
	 */
	void setScrollPageOne(){
		if (!getString(R.string.app_name).endsWith("D")) {
			try {
				ScrollView s = (ScrollView) findViewById(R.id.scroll_menu);
				if (s != null) {
					s.fullScroll(ScrollView.FOCUS_UP);
				}
			} catch (Exception e) {
				try{
					HorizontalScrollView s = (HorizontalScrollView) findViewById(R.id.scroll_menu);
	                    s.fullScroll(HorizontalScrollView.FOCUS_LEFT);
				}catch(Exception ex){}
			}
		}
	}
	
	/**
	 * Same two-type fallback as setScrollPageOne, scrolling to the end (bottom or right) where the
	 * second page is.
	 */
	void setScrollPageTwo(){
		try{
			ScrollView s = (ScrollView) findViewById(R.id.scroll_menu);
			if (s != null) {
				s.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}catch(Exception e){
			try{
				HorizontalScrollView s = (HorizontalScrollView) findViewById(R.id.scroll_menu);
                s.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}catch(Exception ex){}
		}
	}

	void onClickTM30(View v) {
		if (tm30Diagram != null) {
			hideAllDiagram();
			((ImageButton) v).setImageResource(R.drawable.tm30_on);
			tm30Diagram.setVisibility(View.VISIBLE);
			currentDiag = tm30Diagram;
		}
	}

	/**
	 * Flicker is on the second menu page, so the menu is scrolled there.
	 */
	void onClickNewFlicker(View v) {
		if (newFlickerDiagram != null) {
			hideAllDiagram();
			((ImageButton) v).setImageResource(R.drawable.newflicker_on);
			newFlickerDiagram.setVisibility(View.VISIBLE);
			currentDiag = newFlickerDiagram;
			setScrollPageTwo();
		}
	}

	void onClickFilter(View v) {
		if (filterDiagram != null) {
			hideAllDiagram();
			((ImageButton) v).setImageResource(R.drawable.filter_on);
			filterDiagram.setVisibility(View.VISIBLE);
			currentDiag = filterDiagram;
		}

	}

	void onClickExposure(View v) {
		if (exposureDiagram != null) {
			hideAllDiagram();
			((ImageButton) v).setImageResource(R.drawable.exposure_on);
			exposureDiagram.setVisibility(View.VISIBLE);
			currentDiag = exposureDiagram;
		}

	}

	/**
	 * Kept in a field so commandDone can refresh the transmit view after a new measurement.
	 */
	void onClickTransmit(View v) {
		transmitFragment = new TransmitFragment(this, this);
	}

	void onClickShowLogList(View v) {
		onClickShowLogList();
	}

	/**
	 * Tracks whether the log list is meant to be open; onClickShowLogList() flips it and animates
	 * to match.
	 */
	boolean logListFlag = false;

	void onClickShowLogList() {
		logListFlag = !logListFlag;
		onClickShowLogList(logListFlag);
	}

	/**
	 * Share of the row width given to the log list when open, by orientation.
	 */
	final float LOG_LIST_WIDTH_WEIGHT_LAND = 0.5f;
	final float LOG_LIST_WIDTH_WEIGHT_PORT = 0.8f;
	/**
	 * Duration in milliseconds of the log list slide and the diagram page slide.
	 */
	final int ANI_TIME = 300;

	/**
	 * Slides the log frame by f of the parent width. Hiding slides it to -f and sets the list
	 * weight to 0 when the animation ends, so the diagrams take the space back. Showing sets
	 * weight f when the animation starts, so the space exists during the slide in. In portrait f
	 * is 0.8, so the frame travels from -80% of the parent width to 0.
	 */
	void onClickShowLogList(final boolean showLogList) {
		final View logFrame = findViewById(R.id.diag_frame_logs);
		float mv = LOG_LIST_WIDTH_WEIGHT_PORT;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mv = LOG_LIST_WIDTH_WEIGHT_LAND;

		findViewById(R.id.diag_logs).setVisibility(View.VISIBLE);
		if (!showLogList) {
			final float f = mv;
			AnimationSet set = new AnimationSet(true);
			// This alpha animation is replaced by the translation below before it is added, so
			// only the slide plays.
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(ANI_TIME);

			// slide the log list out to the left
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
					0, Animation.RELATIVE_TO_PARENT, -f,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);

			animation.setDuration(ANI_TIME);
			set.addAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					View logs = findViewById(R.id.diag_logs);
					LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) logs
							.getLayoutParams();
					ll.weight = 0.0f;

					logs.setLayoutParams(ll);
				}

			});

			logFrame.startAnimation(set);
		} else {
			final float f = mv;

			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(ANI_TIME);

			// slide the log list in from the left
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
					-f, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);
			animation.setDuration(ANI_TIME);
			set.addAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					View logs = findViewById(R.id.diag_logs);

					LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) logs
							.getLayoutParams();
					ll.weight = f;

					logs.setLayoutParams(ll);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

			});

			logFrame.startAnimation(set);

		}
	}

	/**
	 * Toggles checker mode and leaves compare mode if it is on, so the two modes are never both
	 * on.
	 */
	void onClickChecker(View v) {
		onClickCheckerHandle((ImageButton) v);
		if (isCompareMode())
			onClickCompareHandle((ImageButton) findViewById(R.id.btn_compare));
	}

	/**
	 * Flips the stored checker setting, retints the button to match and rebuilds the basic table,
	 * whose columns depend on checker mode.
	 */
	void onClickCheckerHandle(ImageButton v) {

		CheckerSettings.switchChecker(this);
		if (CheckerSettings.isCheckEnabled(this)) {
			hightLightButton(v, true);
			Toast.makeText(this, "Checker Mode Enabled.", Toast.LENGTH_SHORT)
					.show();
		} else {
			hightLightButton(v, false);
			Toast.makeText(this, "Checker Mode Disabled.", Toast.LENGTH_SHORT)
					.show();
		}
		colorDescTable.basicTableInit();
	}

	/**
	 * Compare mode is represented only by the log list's choice mode: multiple choice means
	 * comparing. Below API 11 it shows a toast and reports false.
	 */
	boolean isCompareMode() {
		boolean res = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (logListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
				res = true;
		} else {
			Toast.makeText(this,
					"Recommand Android Version: level " + 11 + ".",
					Toast.LENGTH_SHORT).show();
		}

		return res;
	}

	/**
	 * Toggles compare mode and switches checker mode off if it is enabled.
	 */
	void onClickCompare(View v) {
		onClickCompareHandle((ImageButton) v);
		if (CheckerSettings.isCheckEnabled(this))
			onClickCheckerHandle((ImageButton) findViewById(R.id.btn_checker));
	}

	/**
	 * Switches the list between single and multiple choice and retints the button. Either way all
	 * open files are cleared, since files chosen in one mode do not carry over to the other.
	 */
	void onClickCompareHandle(ImageButton compareItem) {
		if (isCompareMode()) {
			// disable compare mode
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				logListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} else {
				Toast.makeText(this,
						"Recommand Android Version: level " + 11 + ".",
						Toast.LENGTH_SHORT).show();
			}
			hightLightButton(compareItem, false);
			Toast.makeText(this, "Compare Mode Disabled.", Toast.LENGTH_SHORT)
					.show();

		} else {
			// trigger compare mode
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				logListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			} else {
				Toast.makeText(this,
						"Recommand Android Version: level " + 11 + ".",
						Toast.LENGTH_SHORT).show();
			}
			hightLightButton(compareItem, true);
			Toast.makeText(this, "Compare Mode Enabled.", Toast.LENGTH_SHORT)
					.show();
		}
		clearAllSelect();
	}

	/**
	 * Empties the comparison dictionary and every diagram, resets the title to the none marker and
	 * clears the list's checked rows, then redraws the list.
	 */
	public void clearAllSelect() {
		removeAllLog();
		setTitleText(ACTION_BAR_NONE);
		logListView.clearChoices();
		((MKLogListView.ItemAdapter) logListView.getAdapter()).notifyDataSetChanged();
	}

	public int getColorbyString(String id) {
		return getLogColor(id);

	}
	/**
	 * Reads the whole file from the document directory as ASCII text and hands it to the log's
	 * parser. On an IOException parseFile is not called; the stack trace is printed and the stream
	 * is still closed.
	 */
	void parseLog(String logname, MK350Log myLog) {
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(new File(
					UprTelnetClient.getDocumentDir(this), logname));
			// available() gives the number of bytes that can be read without blocking, and that is
			// used as the whole file size.
			int res = inputStream.available(); // 查字节数

			byte[] by = new byte[res];
			inputStream.read(by); // 读入文件
			String re = EncodingUtils.getAsciiString(by);

			myLog.parseFile(logname, re);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Clears the dictionary and passes null to every diagram that exists, leaving them empty.
	 */
	void removeAllLog() {
		MKLogDictionary.clear();

		cie1931Diagram.setLog(null);
		cie1976Diagram.setLog(null);
		spectrumDiagram.setLog(null);
		if(criDiagram != null)
			criDiagram.setLog(null);
		if (binDiagram != null)
			binDiagram.setLog(null);
		if (tm30Diagram != null)
			tm30Diagram.setLog(null);
		if (newFlickerDiagram != null)
			newFlickerDiagram.setLog(null);
		if (filterDiagram != null)
			filterDiagram.setLog(null);
		if (exposureDiagram != null)
			exposureDiagram.setLog(null);
		colorDescTable.setLog(null);
		if(ppflistTable != null)
			ppflistTable.setLog(null);
	}

	/**
	 * Called when the list drops a file. After removal the remaining files are recoloured by
	 * position, so if red is removed, green becomes red. All diagrams are then given null.
	 */
	@Override
	public void removeLog(String logname) {
		MKLogDictionary.remove(logname);
		// reset color
		int ct = 0;
		for (Iterator<String> iterator = MKLogDictionary.keySet().iterator(); iterator
				.hasNext();) {
			String nextItem = iterator.next();
			MKLogDictionary.get(nextItem).lineColor = getTheColor(ct);
			ct++;
		}

		cie1931Diagram.setLog(null);
		cie1976Diagram.setLog(null);
		spectrumDiagram.setLog(null);
		criDiagram.setLog(null);
		if (binDiagram != null)
			binDiagram.setLog(null);
		if (tm30Diagram != null)
			tm30Diagram.setLog(null);
		if (newFlickerDiagram != null)
			newFlickerDiagram.setLog(null);
		if (filterDiagram != null)
			filterDiagram.setLog(null);
		if (exposureDiagram != null)
			exposureDiagram.setLog(null);
		colorDescTable.setLog(null);
		if(ppflistTable != null)
			ppflistTable.setLog(null);
	}

	/**
	 * Sets the title and shrinks its font when the text is wider than 60% of the window. With a
	 * 1000-pixel window the limit is 600; text measured at 800 gets size (int)(600*16/800) = 12.
	 * Before the window is laid out its width is 0, so size 16 is used.
	 */
	void setTitleText(String text) {
		TextView tt = (TextView) findViewById(R.id.diagTitle);
		Log.e("Bingo", "title ? " + tt + "/" + text);
		if (tt != null) {
			tt.setText(text);
			Rect bounds = new Rect();
			Paint textPaint = tt.getPaint();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int width = bounds.width();
			float bw = getWindow().getDecorView().getWidth() * TITLE_TEXT_RATIO;
			if (bw != 0 && width > bw) {
				tt.setTextSize((int) (bw * 16 / width));
			} else {
				tt.setTextSize(16);
			}
		}
	}
	
	/**
	 * Fills the five-line tip box; CCT and peak wavelength are whole numbers, and foot-candles are
	 * shown with two decimals.
	 */
	void resetTipFrameText(int cct, float cri, float lux, int lp, float footCandle){
		
		tipFrame.setText(
				" " + getString(R.string.cct) + ": \t" + cct + " K" + "\n"
				+ " " + getString(R.string.cri) + ": \t" + cri + "\n"
				+ " " + getString(R.string.lux) + ": \t" + lux + "\n"
				+ " " + getString(R.string.lambdap) + ": \t" + lp+" nm" + "\n"
				+ " " + getString(R.string.foot_candle) + ": \t" + (new DecimalFormat("0.00").format(footCandle)));
		tipFrame.setLines(5);
		
	}
	/**
	 * Opens one file for single view. It leaves compare mode first, closes the log list after 500
	 * ms if open, empties the comparison dictionary, remembers the name in the static initLogName,
	 * parses into the shared MKLog and hands that log to every diagram that exists.
	 */
	@Override
	public void setLog(String logname) {
		Log.v("Magic", "MKDiagramsSCN setLog");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (logListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
				// Calling onClickCompare while in compare mode switches it off and clears all
				// selections before the new file is loaded.
				onClickCompare(findViewById(R.id.btn_compare));
			}
		} else {
			Toast.makeText(this,
					"Recommand Android Version: level " + 11 + ".",
					Toast.LENGTH_SHORT).show();
		}

		colorDescTable.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(logListFlag)
					onClickShowLogList();
			}

		}, 500);
		MKLogDictionary.clear();
		initLogName = logname;
		parseLog(logname, MKLog);
		setTitleText(logname);
		cie1931Diagram.setLog(MKLog);
		cie1976Diagram.setLog(MKLog);
		spectrumDiagram.setLog(MKLog);
		if(criDiagram != null)
			criDiagram.setLog(MKLog);
		if (binDiagram != null)
			binDiagram.setLog(MKLog);
		if (tm30Diagram != null)
			tm30Diagram.setLog(MKLog);
		if (newFlickerDiagram != null)
			newFlickerDiagram.setLog(MKLog);
		if (filterDiagram != null)
			filterDiagram.setLog(MKLog);
		if (exposureDiagram != null)
			exposureDiagram.setLog(MKLog);
		colorDescTable.setLog(MKLog);
		if(ppflistTable != null)
			ppflistTable.setLog(MKLog);
		
		resetTipFrameText(MKLog.cct, MKLog.cri, MKLog.lux, MKLog.lambdaP, MKLog.footCandle);
	}

	/**
	 * Adds a file for comparison. With MAX_LOG_MULTI_SELECT 1, size 0 adds it as red, size 1 adds
	 * it as green and closes the log list after 500 ms, and size 2 ignores the call. Each file
	 * gets a new log object, so both stay parsed side by side.
	 */
	@Override
	public void addLog(String logname) {
		Log.e("Bingo", "addLog " + logname + " / MKLogDictionary size "
				+ MKLogDictionary.size());
		if (MKLogDictionary.size() <= MAX_LOG_MULTI_SELECT) {
			if (MKLogDictionary.size() == 1) {
				colorDescTable.postDelayed(new Runnable(){
					@Override
					public void run() {
						if(logListFlag)
							onClickShowLogList();
					}

				}, 500);
			}
			MK350SLog tmpLog = new MK350SLog();
			parseLog(logname, tmpLog);
			tmpLog.lineColor = getTheColor(MKLogDictionary.size());
			MKLogDictionary.put(logname, tmpLog);

			setTitleText(String.format(
					getString(R.string.comaring_files),
					MKLogDictionary.size() + ""));
			cie1931Diagram.setLogList(MKLogDictionary);
			cie1976Diagram.setLogList(MKLogDictionary);
			spectrumDiagram.setLogList(MKLogDictionary);
			criDiagram.setLogList(MKLogDictionary);
			if (binDiagram != null)
				binDiagram.setLogList(MKLogDictionary);
			if (tm30Diagram != null)
				tm30Diagram.setLogList(MKLogDictionary);
			if (newFlickerDiagram != null)
				newFlickerDiagram.setLogList(MKLogDictionary);
			if (filterDiagram != null)
				filterDiagram.setLogList(MKLogDictionary);
			if (exposureDiagram != null)
				exposureDiagram.setLogList(MKLogDictionary);
			colorDescTable.setLogList(MKLogDictionary);
			if(ppflistTable != null)
				ppflistTable.setLogList(MKLogDictionary);
		}
	}

	/**
	 * Returns the line colour of an open comparison file, or TRANSPARENT when the name is not in
	 * the dictionary.
	 */
	@Override
	public int getLogColor(String logname) {
		if (MKLogDictionary != null && !MKLogDictionary.isEmpty()) {
			MK350Log tmpLog = MKLogDictionary.get(logname);

			if (tmpLog != null) {
				return tmpLog.lineColor;
			}
		}
		return Color.TRANSPARENT;
	}

	/**
	 * Fixed palette by position: 0 red, 1 green, 2 blue and so on up to 11; any other index,
	 * including negatives, gives black.
	 */
	public int getTheColor(int ct) {
		int res;
		switch (ct) {
		case 0:
			res = Color.RED;
			break;
		case 1:
			res = Color.GREEN;
			break;
		case 2:
			res = Color.BLUE;
			break;
		case 3:
			res = Color.CYAN;
			break;
		case 4:
			res = Color.YELLOW;
			break;
		case 5:
			res = Color.WHITE;
			break;
		case 6:
			res = Color.MAGENTA;
			break;
		case 7:
			res = Color.rgb(153, 102, 51);
			break;
		case 8:
			res = Color.rgb(255, 127, 0);
			break;
		case 9:
			res = Color.DKGRAY;
			break;
		case 10:
			res = Color.LTGRAY;
			break;
		case 11:
			res = Color.GRAY;
			break;
		default:
			res = Color.BLACK;
		}
		return res;
	}

	void redrawChildren() {

	}

	/**
	 * Result callback for every command. It always dismisses the progress dialog first; a non-null
	 * status is shown as an error. Otherwise the result file name picks the handling: a new
	 * measurement file, a status reply, data files forwarded to their diagram, or anything else.
	 * UI work is posted to a view so it runs on the main thread whichever thread calls this.
	 */
	@Override
	public void commandDone(String status, String resultFile) {
		try {

			colorDescTable.post(new Runnable() {

				@Override
				public void run() {
					if (cmd_dlg != null)
						cmd_dlg.dismiss();
				}

			});

			if (status != null) {

				colorDescTable.post(new Runnable() {

					@Override
					public void run() {
						cmd_dlg = getDialgBuilder()
								.setIcon(R.drawable.ic_launcher)
								.setTitle(getString(R.string.error))
								.setMessage(
										getString(R.string.network_timeout)
												+ ":" + status)
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create();
						cmd_dlg.setCancelable(false);
						cmd_dlg.show();

					}

				});
			} else if (resultFile != null
					&& resultFile.startsWith("wifiSD.XLS")) {

				colorDescTable.post(new Runnable() {

					@Override
					public void run() {
						logListView.refreshLogList();
						showCommandDoneAlert(cmd_dlg_title);
						if (isCompareMode()) {
							clearAllSelect();
							// add old a
							if (compareA != null && compareA.length() > 0)
								logListView.selectItem(compareA);

							logListView.selectItem("wifiSD.XLS");
						} else {
							setLog("wifiSD.XLS");
						}
						if (transmitFragment != null)
							transmitFragment.setData();
					}

				});

			} else if (resultFile != null
					&& resultFile.startsWith("statusack.cfg")) {
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(new File(
							UprTelnetClient.getDocumentDir(this), resultFile));
					int res = inputStream.available(); // 查字节数
					String tmpMsg = null;
					byte[] by = new byte[res];
					inputStream.read(by); // 读入文件
					// The two status layouts are told apart only by length. 26 bytes or more is
					// the long form with storage and battery; 16 or 17 bytes is the short form,
					// which starts directly with hardware and firmware.
					if (by.length > 25) {
						// Free and total space are 32-bit little-endian values in bytes 0 to 3 and
						// 4 to 7; bytes 00 04 00 00 give 1024, shown as "1.00GB" after division by
						// 1024.
						int freeSpace = ((by[3] & 0xff) << 24)
								| ((by[2] & 0xff) << 16)
								| ((by[1] & 0xff) << 8) | (by[0] & 0xff);
						int totalSpace = ((by[7] & 0xff) << 24)
								| ((by[6] & 0xff) << 16)
								| ((by[5] & 0xff) << 8) | (by[4] & 0xff);
						// Hardware fields are read from bytes 11 down to 8; the last two are
						// printed as characters, the first two as numbers.
						byte hwNo1 = by[11];
						byte hwNo2 = by[10];
						char hwNo3 = (char) by[9];
						char hwNo4 = (char) by[8];
							
						byte fwNo1 = by[15];
						byte fwNo2 = by[14];
						byte fwNo3 = by[13];
						byte fwNo4 = by[12];
						// Nine ASCII bytes from offset 16, ending just before the battery byte at
						// 25.
						String optStr = new String(by, 16, 9, "ASCII");
						byte batt = by[25];

						DecimalFormat df = new DecimalFormat("0.00");
						String storageStr = getString(R.string.storage) + ": "
								+ getString(R.string.free) + " "
								+ df.format(freeSpace / 1024.0) + "GB" + "\n"
								+ getString(R.string.storage) + ": "
								+ getString(R.string.total) + " "
								+ df.format(totalSpace / 1024.0) + "GB" + "\n";

						String hwStr = getString(R.string.hw_no) + ": 1." + hwNo1
								+ "." + hwNo2 + "." + hwNo3 + "" + hwNo4 + "\n";
						String fwStr;
						// A non-zero fourth firmware byte adds a ".B" part: bytes 1, 2, 3, 4 print
						// "1.2.3.B4", while 1, 2, 3, 0 print "1.2.3".
						if (fwNo4 > 0)
							fwStr = getString(R.string.fw_no) + ": " + fwNo1 + "."
									+ fwNo2 + "." + fwNo3 + "." + "B" + fwNo4 + "\n";
						else
							fwStr = getString(R.string.fw_no) + ": " + fwNo1 + "."
									+ fwNo2 + "." + fwNo3 + "\n";

						String battStr;
						// The battery byte is signed; a negative value is shown as charging,
						// otherwise as a percentage.
						if (batt < 0) {
							battStr = getString(R.string.batt) + ": "
									+ getString(R.string.charging);
						} else {
							battStr = getString(R.string.batt) + ": " + batt
									+ "%";
						}

						tmpMsg = storageStr
								+ hwStr
								+ fwStr
								+ getString(R.string.opt_no)
								+ ": "
								+ optStr
								+ "\n"
								+ battStr;
					} else if (by.length > 15 && by.length < 18) {
						// The short form puts hardware in bytes 3 down to 0, firmware in 7 down to
						// 4 and the option text in 8 to 15; a zero in byte 1 is shown as 'B'.
						byte hwNo1 = by[3];
						byte hwNo2 = by[2];
						char hwNo3 = (char) by[1];
						char hwNo4 = (char) by[0];
						if (by[1] == 0)
							hwNo3 = 'B';
						byte fwNo1 = by[7];
						byte fwNo2 = by[6];
						byte fwNo3 = by[5];
						byte fwNo4 = by[4];

						String hwStr = getString(R.string.hw_no) + ": 1." + hwNo1
								+ "." + hwNo2 + "." + hwNo3 + "" + hwNo4 + "\n";
						String fwStr;
						if (fwNo4 > 0)
							fwStr = getString(R.string.fw_no) + ": " + fwNo1 + "."
									+ fwNo2 + "." + fwNo3 + "." + "B" + fwNo4 + "\n";
						else
							fwStr = getString(R.string.fw_no) + ": " + fwNo1 + "."
									+ fwNo2 + "." + fwNo3 + "\n";

						String optStr = new String(by, 8, 8, "ASCII");
						tmpMsg = hwStr
								+ fwStr
								+ getString(R.string.opt_no)
								+ ": "
								+ optStr + "\n";
					}
					// With any other length, such as a cut-off file, neither branch runs, so msg
					// is still null when the status alert is shown.
					final String msg = tmpMsg;
					colorDescTable.post(new Runnable() {

						@Override
						public void run() {
							showMsgAlert(getString(R.string.status), msg);
						}

					});
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (resultFile != null
					&& resultFile.startsWith("ExposureData.xls")) {
				// These result files belong to one diagram each, which parses and shows them
				// itself.
				exposureDiagram.commandDone(status, resultFile);
			} else if (resultFile != null
					&& resultFile.startsWith("filterData.xls")) {
				filterDiagram.commandDone(status, resultFile);
			} else if (resultFile != null
					&& resultFile.startsWith("flickerfreeData.xls")) {
				newFlickerDiagram.commandDone(status, resultFile);
			} else if (resultFile != null
					&& resultFile.startsWith("TM30_GRAPHIC.xls")) {
				tm30Diagram.commandDone(status, resultFile);
			} else {

				// For a plain measurement, if the exposure time in the open log, as a whole
				// number, differs from the configured integration time and the setting asks for a
				// check, wifiSD.XLS is rewritten from the old time to the new one and reopened.
				// With expTime 100.0 and a setting of 200 it calls changeExpTime(path, 100, 200).
				int intgTime = SettingFragment.getIntegrationTime(this);
				int itime = (int)MKLog.expTime;

				if(itime != intgTime && SettingFragment.isNeedCheckIntegrationTime(this)){
					Log.v("Bingo", "command done!!! change expTime!!!!! oldExptime:"+MKLog.expTime+" newExp:" + intgTime);
					MKLog.changeExpTime(UprTelnetClient.getDocumentDir(this)+"/wifiSD.XLS", itime, intgTime);
					colorDescTable.post(new Runnable() {
						@Override
						public void run() {
							setLog("wifiSD.XLS");
						}
					});
				}	
				colorDescTable.post(new Runnable() {

					@Override
					public void run() {
						showCommandDoneAlert(cmd_dlg_title);

					}

				});
			}

		} finally {

		}

	}

	/**
	 * Lets the network client raise the progress dialog from any thread by posting to the main
	 * thread.
	 */
	@Override
	public void showAlert(final String title) {
		colorDescTable.post(new Runnable() {

			@Override
			public void run() {
				showCommandAlert(title);

			}
		});
	}

	/**
	 * A volume key release starts a measurement; the null view is fine because onClickMeasure does
	 * not read its argument.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			onClickMeasure(null);
			res = true;
		} else {
			res = super.onKeyUp(keyCode, event);
		}
		return res;
	}

	/**
	 * Volume key presses are consumed so the system volume does not change when they are used to
	 * measure.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Steps back through the diagrams in the reverse order of nextPage; the step taken from the
	 * CRI, filter and TM30 views depends on the app_name suffix. If no earlier diagram applies,
	 * currentDiag stays the same and no animation plays.
	 */
	@Override
	public void prePage() {
		View lastDiag = currentDiag;

		if (currentDiag == exposureDiagram) {
			if(findViewById(R.id.btn_filter) != null)
				onClickFilter(findViewById(R.id.btn_filter));
		} else if (currentDiag == filterDiagram) {
			if(getString(R.string.app_name).endsWith("CV600")){
				if(findViewById(R.id.btn_newFlicker) != null)
					onClickNewFlicker(findViewById(R.id.btn_newFlicker));
			}else if(getString(R.string.app_name).endsWith("N PLUS")){
				if(findViewById(R.id.btn_cri) != null)
					onClickCri(findViewById(R.id.btn_cri));
			}else{
				if(findViewById(R.id.btn_cri) != null)
					onClickCri(findViewById(R.id.btn_cri));
			}
		} else if (currentDiag == newFlickerDiagram) {
			if(findViewById(R.id.btn_cri) != null)
				onClickCri(findViewById(R.id.btn_cri));
		} else if (currentDiag == tm30Diagram) {
			if (getString(R.string.app_name).endsWith("MK350S")) {
				if (findViewById(R.id.btn_bin) != null)
					onClickBin(findViewById(R.id.btn_bin));
			} else if (getString(R.string.app_name).endsWith("N PLUS")) {
				if (findViewById(R.id.btn_filter) != null)
					onClickFilter(findViewById(R.id.btn_filter));
			} else if (getString(R.string.app_name).endsWith("CV600")) {
				if (findViewById(R.id.btn_exposure) != null)
					onClickExposure(findViewById(R.id.btn_exposure));
			}

		} else if (currentDiag == binDiagram) {
			onClickCri(findViewById(R.id.btn_cri));
		} else if (currentDiag == criDiagram) {
			onClickCie1976(findViewById(R.id.btn_cie1976));
		} else if (currentDiag == cie1976Diagram) {
			onClickCie1931(findViewById(R.id.btn_cie1931));
		} else if (currentDiag == cie1931Diagram) {
			onClickSpectrum(findViewById(R.id.btn_spectrum));
		} else if (currentDiag == spectrumDiagram) {
			onClickBasic(findViewById(R.id.btn_basic));
		} else if (currentDiag == colorDescTable) {
			if(ppflistTable != null)
				onClickPPFlist(findViewById(R.id.btn_ppflist));
		}

		// Slides in from the left only when the diagram actually changed.
		if (lastDiag != currentDiag)
			currentDiag.startAnimation(showDiagramAnimation(false));
	}

	/**
	 * Steps forward: basic, spectrum, CIE 1931, CIE 1976, CRI, then a chain chosen by the app_name
	 * suffix; the PPF table leads back to basic. A missing R.id field ends the step quietly
	 * through the catch.
	 */
	@Override
	public void nextPage() {
		View lastDiag = currentDiag;
		try {
		if (currentDiag == colorDescTable) {
			onClickSpectrum(findViewById(R.id.btn_spectrum));
		} else if (currentDiag == spectrumDiagram) {
			onClickCie1931(findViewById(R.id.btn_cie1931));
		} else if (currentDiag == cie1931Diagram) {
			onClickCie1976(findViewById(R.id.btn_cie1976));
		} else if (currentDiag == cie1976Diagram) {
			if(findViewById(R.id.btn_cri) != null)
				onClickCri(findViewById(R.id.btn_cri));
		} else if (currentDiag == criDiagram) {
			if(getString(R.string.app_name).endsWith("CV600")){
				if(findViewById(R.id.btn_newFlicker) != null)
					onClickNewFlicker(findViewById(R.id.btn_newFlicker));
			}else if(getString(R.string.app_name).endsWith("N PLUS")){
				if(findViewById(R.id.btn_filter) != null)
					onClickFilter(findViewById(R.id.btn_filter));
			}else{
				if(getString(R.string.app_name).endsWith("MK350S")){
					if(findViewById(R.id.btn_bin) != null)
						onClickBin(findViewById(R.id.btn_bin));
				}
			}
		} else if (currentDiag == newFlickerDiagram) {
			if(getString(R.string.app_name).endsWith("CV600")){
				if(findViewById(R.id.btn_filter) != null)
					onClickFilter(findViewById(R.id.btn_filter));
			}
		} else if (currentDiag == filterDiagram) {
			if(getString(R.string.app_name).endsWith("CV600")){
				if(findViewById(R.id.btn_exposure) != null)
					onClickExposure(findViewById(R.id.btn_exposure));
			}else{
				if(getString(R.string.app_name).endsWith("N PLUS")){
					if(findViewById(R.id.btn_tm30) != null)
						onClickTM30(findViewById(R.id.btn_tm30));
				}
			}
		} else if (currentDiag == binDiagram) {
			if(findViewById(R.id.btn_tm30) != null)
				onClickTM30(findViewById(R.id.btn_tm30));
		} else if (currentDiag == exposureDiagram) {
			if(getString(R.string.app_name).endsWith("CV600")){
				if(findViewById(R.id.btn_tm30) != null)
					onClickTM30(findViewById(R.id.btn_tm30));
			}
		} else if (currentDiag == ppflistTable) {
			if(ppflistTable != null)
				onClickBasic(findViewById(R.id.btn_basic));
		}

		if (lastDiag != currentDiag)
			currentDiag.startAnimation(showDiagramAnimation(true));
		}catch(NoSuchFieldError e){}
	}

}
