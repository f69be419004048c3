/*
 * Builds a modal dialog for editing pass/fail criteria, each a min and max bound for one measured
 * item, and keeps them in a private SharedPreferences file where each item name maps to a
 * "min,max" string beside one boolean enable flag. createDialog loads the stored entries into
 * listItems, an in-memory list of maps that backs the list view. Tapping a row opens a nested
 * dialog that edits or deletes that map in place. Pressing OK on the outer dialog writes the whole
 * list back through setRemoteSetting and reinitializes the color table view. Static helpers read
 * stored criteria as CheckerCriteria objects, build zero-bound lists from fixed index tables, flip
 * the enable flag, and seed defaults the first time the flag is queried.
 */
package com.nordatra.rd.spectrometer.commonlib.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nordatra.rd.spectrometer.commonlib.BasicDialog;
import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.customer.CalibriSimpleAdapter;
import com.nordatra.rd.spectrometer.commonlib.diagram.list.ColorTableListView;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * listItems is created only inside createDialog, so createDialog must run before setRemoteSetting;
 * the launch button may be null and is then skipped.
 */
public class CheckerSettings extends BasicDialog {
	static final boolean DLT_DEMO = false;

	/**
	 * Name of the private preferences file used by every method here; apart from the enable flag,
	 * every key in it is an item name.
	 */
	public static final String MK_CHECKER_PREFERENCE = "MK_CHECKER_PREFERENCE";
	/**
	 * Whether this key exists at all is how isCheckEnabled detects first use and triggers
	 * restoreBasicList.
	 */
	public static final String MK_CHECKER_ENABLE = "MK_CHECKER_ENABLE";

	/**
	 * Row map keys by position: index 0 is the translated display name, 1 and 2 are min and max as
	 * text, 3 is the untranslated item name that serves as the preference key; the adapter binds
	 * them to view ids in the same order.
	 */
	public static final String criteriaItem[] = new String[] { "ITEM", "MIN",
			"MAX", "ITEM_HIDE" };

	// controls
	ColorTableListView clView;
	/**
	 * Heading text holds the number of criteria loaded when the dialog was built.
	 */
	TextView lbSetCriteria;
	ToggleButton tb;

	// list
	ListView criteriaListView;
	CalibriSimpleAdapter itemAdapter;
	/**
	 * Backing rows for itemAdapter; the edit and delete handlers change it in place and
	 * setRemoteSetting reads it back.
	 */
	List<Map<String, Object>> listItems;

	ImageButton launchBtn;

	/**
	 * Entries in these tables are indices into MK350SLog.ITEM_NAME_FULL, not item names.
	 */
	private static final int defaultBasicListForD[] = { 0, 1, 2, 3, 30, 38 };
	private static final int defaultBasicListForD_DEMO[] = { 0x04,0x23,0x22,0x21,0x2,0x31,0x24,0x25 };
	private static final int defaultHiPointList[] = { 0x00, 0x04, 0x02, 0x03 };
	private static final int defaultPpfList[] = { 0x04, 0x24, 0x23, 0x22, 0x21,
			0x25 };
	/**
	 * Indices into MK350SLog.ITEM_NAME_FULL that restoreBasicList seeds with 0,0 bounds.
	 */
	private static final int defaultBasicList[] = { 0, 1, 2, 3, 30 };

	public CheckerSettings(Activity caller, ImageButton btn,
			ColorTableListView colorListView) {
		super(caller);
		clView = colorListView;
		launchBtn = btn;
	}

	/**
	 * Builds the outer dialog first and attaches the layout last through setView. Because it is
	 * not cancelable, only OK or Cancel closes it; Cancel leaves the preferences untouched, so
	 * edits held in listItems are dropped and the next call reloads from storage.
	 */
	public AlertDialog createDialog() {
		SharedPreferences sp = context.getSharedPreferences(
				MK_CHECKER_PREFERENCE, Context.MODE_PRIVATE);

		AlertDialog aDlg = getDialgBuilder()
				.setIcon(R.drawable.ic_launcher)
				.setTitle(context.getString(R.string.checker_sett))
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Preferences are written before the color table view is
								// reinitialized.
								setRemoteSetting();
								clView.basicTableInit();
							}
						})
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();

		LinearLayout settingLayout = new LinearLayout(context);
		settingLayout.setOrientation(LinearLayout.VERTICAL);
		settingLayout.setPadding(BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING,
				BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING);

		RelativeLayout setCriLayout = new RelativeLayout(context);
		lbSetCriteria = new TextView(context);
		lbSetCriteria.setTextAppearance(context,
				android.R.style.TextAppearance_Medium);
		lbSetCriteria.setTextColor(Color.WHITE);
		lbSetCriteria.setPadding(0, 10, 0, 0);
		setCriLayout.addView(lbSetCriteria);
		settingLayout.addView(setCriLayout);
		
		// setup header
		View input = LayoutInflater.from(context).inflate(
				R.layout.criteria_cell, null);
		((TextView) input.findViewById(R.id.criteriaItem)).setText("Item");
		((TextView) input.findViewById(R.id.criteriaMin)).setText("Min");
		((TextView) input.findViewById(R.id.criteriaMax)).setText("Max");
		settingLayout.addView(input);

		criteriaListView = new ListView(context);
		criteriaListView.setBackgroundColor(Color.DKGRAY);
		settingLayout.addView(criteriaListView);

		// initialize
		listItems = new ArrayList<Map<String, Object>>();
		// setup listView
		itemAdapter = new CalibriSimpleAdapter(context, listItems,
				R.layout.criteria_cell, criteriaItem, new int[] {
						R.id.criteriaItem, R.id.criteriaMin, R.id.criteriaMax,
						R.id.criteriaItemHide });
		criteriaListView.setAdapter(itemAdapter);

		criteriaListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					// Shared between onItemClick and checkValue and reassigned on each click, so
					// they always refer to the widgets of the most recently opened nested dialog.
					EditText minTextValue;
					EditText maxTextValue;
					Spinner spin;

					// Replaces any text that Float.parseFloat rejects with "0": for example "" or
					// "1.2.3" become "0", while "-5" and "3.5" stay. Each field is checked on its
					// own; min and max are not compared with each other.
					void checkValue() {
						try {
							Float.parseFloat(minTextValue.getText().toString());
						} catch (NumberFormatException e) {
							minTextValue.setText("0");
						}
						try {
							Float.parseFloat(maxTextValue.getText().toString());
						} catch (NumberFormatException e) {
							maxTextValue.setText("0");
						}
					}

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						Log.v("Bingo", "onItemClick?!"
								+ CheckerSettings.criteriaItem[0] + "/"
								+ CheckerSettings.criteriaItem[1] + "/"
								+ CheckerSettings.criteriaItem[2]);
						// Captured as final so the OK handler edits this same map, which the list
						// shows after notifyDataSetChanged.
						final Map<String, Object> item = listItems
								.get(position);
						String minO = (String) item
								.get(CheckerSettings.criteriaItem[1]);
						String maxO = (String) item
								.get(CheckerSettings.criteriaItem[2]);
						String itemNameHide = (String) item
								.get(CheckerSettings.criteriaItem[3]);
						final AlertDialog aDlg = getDialgBuilder()
								.setIcon(R.drawable.ic_launcher)
								.setTitle(
										context.getString(R.string.set_crit))
								.setPositiveButton(
										context.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Validates again before storing, because the OK
												// press may arrive without a focus change on the
												// fields.
												checkValue();
												// getSelectedItem goes through the overridden
												// getItem, so the translated name is stored for
												// display.
												item.put(
														CheckerSettings.criteriaItem[0],
														spin.getSelectedItem());
												item.put(
														CheckerSettings.criteriaItem[1],
														minTextValue.getText()
																.toString());
												item.put(
														CheckerSettings.criteriaItem[2],
														maxTextValue.getText()
																.toString());
												// ArrayAdapter uses the position as the item id, so
												// this picks the raw ITEM_NAME entry that
												// setRemoteSetting uses as the key.
												item.put(
														CheckerSettings.criteriaItem[3],
														MK350SLog.ITEM_NAME[(int) spin
																.getSelectedItemId()]);
												
												Log.v("Bingo",
														"onClick "+minTextValue
														+"/"+maxTextValue+"/"+spin.getSelectedItemId()+"/"+MK350SLog.ITEM_NAME[(int) spin
																.getSelectedItemId()]);
												itemAdapter
														.notifyDataSetChanged();

											}
										})
								.setNegativeButton(
										context.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create();

						LinearLayout ll = new LinearLayout(context);
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.setPadding(BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING,
								BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING);

						RelativeLayout setCriLayout = new RelativeLayout(
								context);

						TextView lbSetCriteria = new TextView(context);
						lbSetCriteria.setText("Item Name");
						lbSetCriteria.setTextAppearance(context,
								android.R.style.TextAppearance_Medium);
						lbSetCriteria.setTextColor(Color.WHITE);
						lbSetCriteria.setPadding(0, 10, 0, 0);
						setCriLayout.addView(lbSetCriteria);

						// The adapter holds raw names, but getItem is overridden, so both the
						// spinner's display and getSelectedItem return translated names.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								context, android.R.layout.simple_spinner_item,
								MK350SLog.ITEM_NAME) {
							public String getItem(int position) {
								return MK350SLog.getItemNameStringTranslated(context,
										MK350SLog.ITEM_NAME[position]);
							}

						};
						// The spinner takes half the width of the tapped row.
						RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
								view.getWidth() / 2,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						spin = new Spinner(context);
						spin.setAdapter(adapter);
						// Preselects the row's raw name; the spinner is disabled, so only the
						// bounds can be changed, not the item.
						spin.setSelection(Arrays.asList(MK350SLog.ITEM_NAME).indexOf(itemNameHide));
						spin.setEnabled(false);	
						setCriLayout.addView(spin, spinnerParams);
						ll.addView(setCriLayout);
						
						RelativeLayout setCriLayout1 = new RelativeLayout(
								context);

						TextView minTextLabel = new TextView(context);
						minTextLabel.setText("MIN");
						minTextLabel.setTextAppearance(context,
								android.R.style.TextAppearance_Medium);
						minTextLabel.setTextColor(Color.WHITE);
						minTextLabel.setPadding(0, 10, 0, 0);
						setCriLayout1.addView(minTextLabel);

						minTextValue = new EditText(context);
						minTextValue.setText(minO);
						minTextValue.setLines(1);
						// Validation runs on both gaining and losing focus.
						minTextValue.setOnFocusChangeListener(new OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								checkValue();
								
							}
						});
                        //Run check for keyboard button
						minTextValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
						    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						    {
						        // Returning false leaves the action unconsumed, so the keyboard's
						        // default handling still runs after validation.
						        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE)
						        { 
						        	checkValue();
						        }
						        return false;
						    }
						});
						// Asks for a numeric keyboard with a decimal point and sign; checkValue
						// still guards whatever text gets through.
						minTextValue
								.setRawInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL
										| InputType.TYPE_NUMBER_FLAG_SIGNED);
						RelativeLayout.LayoutParams minParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						minParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						setCriLayout1.addView(minTextValue, minParams);
						ll.addView(setCriLayout1);

						RelativeLayout setCriLayout2 = new RelativeLayout(
								context);

						TextView maxTextLabel = new TextView(context);
						maxTextLabel.setText("MAX");
						maxTextLabel.setTextAppearance(context,
								android.R.style.TextAppearance_Medium);
						maxTextLabel.setTextColor(Color.WHITE);
						maxTextLabel.setPadding(0, 10, 0, 0);
						setCriLayout2.addView(maxTextLabel);

						maxTextValue = new EditText(context);
						maxTextValue.setText(maxO);
						maxTextValue.setLines(1);
						maxTextValue.setOnFocusChangeListener(new OnFocusChangeListener() {
							
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								checkValue();
								
							}
						});
						
						//Run check for keyboard button
						maxTextValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
						    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						    {
						        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE)
						        { 
						        	checkValue();
						        }
						        return false;
						    }
						});
						
						maxTextValue
								.setRawInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL
										| InputType.TYPE_NUMBER_FLAG_SIGNED);
						RelativeLayout.LayoutParams maxParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						maxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						setCriLayout2.addView(maxTextValue, maxParams);
						ll.addView(setCriLayout2);
						
						Button deleteItemButton = new Button(context);
						deleteItemButton.setBackgroundColor(Color.RED);
						deleteItemButton.setText("Delete Item");

						RelativeLayout.LayoutParams deleteButtonParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						deleteButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						ll.addView(deleteItemButton, deleteButtonParams);
						deleteItemButton.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                        	// Removes by the position captured at click time. The removal is
	                        	// saved only if the outer dialog's OK is pressed later.
	                        	listItems.remove(position);
								itemAdapter.notifyDataSetChanged();
								aDlg.dismiss();
	                        }													
	                    	});
						
						
						
						// Any touch that reaches the layout triggers validation; returning false
						// leaves the touch unconsumed.
						ll.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View arg0, MotionEvent arg1) {
								checkValue();
								return false;
							}
						});
						
						aDlg.setView(ll);
						aDlg.show();
						
					}
				});

		// import current setting
		for (int i = 0; i < MK350SLog.ITEM_NAME.length; i++) {
			String k = MK350SLog.ITEM_NAME[i]; // item
			// A null default skips items that have no stored criterion.
			String v = sp.getString(k, null);
			if (v != null) {
				Log.v("Bingo", " sp>cList " + k + "/" + v);
				StringTokenizer tk = new StringTokenizer(v, ",");
				String min = tk.nextToken();
				String max = tk.nextToken();

				final Map<String, Object> item = new HashMap<String, Object>();
				item.put(criteriaItem[0], MK350SLog.getItemNameStringTranslated(context,MK350SLog.ITEM_NAME[i]));
				item.put(criteriaItem[1], min);
				item.put(criteriaItem[2], max);
				item.put(criteriaItem[3], MK350SLog.ITEM_NAME[i]);

				listItems.add(item);
			}
		}
		lbSetCriteria.setText(listItems.size() + " "
				+ context.getString(R.string.criteria));

		aDlg.setView(settingLayout);
		aDlg.setCancelable(false);
		return aDlg;
	}

	/**
	 * Editor.clear is applied first at commit, before the puts, and sp still returns the old
	 * values until then. So the enable flag is copied over unchanged, while any item no longer in
	 * listItems disappears from storage.
	 */
	void setRemoteSetting() {
		Log.v("Bingo", "Write to " + MK_CHECKER_PREFERENCE);
		
		SharedPreferences sp = context.getSharedPreferences(
				MK_CHECKER_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		se.clear();

		se.putBoolean(MK_CHECKER_ENABLE, sp.getBoolean(MK_CHECKER_ENABLE, false));
		
		// The tint follows the flag's current stored value, which this method never changes.
		if(launchBtn!=null){
			// the launch button is tinted while the checker is enabled
			if(sp.getBoolean(MK_CHECKER_ENABLE, false))
				launchBtn.setColorFilter(Color.CYAN);
			else
				launchBtn.setColorFilter(0);
		}
		
		// Each row is stored under its raw name; min "0" and max "12.5" become "0,12.5". If two
		// rows share a name, the later one overwrites the earlier.
		for (Iterator<Map<String, Object>> it = listItems.iterator(); it.hasNext();) {
			Map<String, Object> item =  it.next();
			String itemN = (String) item.get(criteriaItem[3]);
			String min = (String) item.get(criteriaItem[1]);
			String max = (String) item.get(criteriaItem[2]);
			String v1 = min + "," + max;
			Log.v("Bingo", " >> " + itemN + " " + v1);
			se.putString(itemN, v1);
		}
		// commit writes synchronously, so getCriteriaList called right after OK sees the new
		// values.
		se.commit();
	}

	/**
	 * Like the two methods below, this returns a fixed list with zero bounds and does not read
	 * stored preferences.
	 */
	public static List<CheckerCriteria> getBasicListForD(Context context) {
		return getCustomizedList(context, defaultBasicListForD);
	}

	public static List<CheckerCriteria> getHiPointBasicList(Context context) {
		return getCustomizedList(context, defaultHiPointList);
	}

	public static List<CheckerCriteria> getPpfList(Context context) {
		return getCustomizedList(context, defaultPpfList);
	}

	/**
	 * Each index in src picks an ITEM_NAME_FULL entry; every criterion gets min and max of 0.
	 */
	private static List<CheckerCriteria> getCustomizedList(Context context, int src[]) {
		List<CheckerCriteria> ccList = new ArrayList<CheckerCriteria>();
		for (int i = 0; i < src.length; i++) {
			// Each src entry is an index; for example, an entry of 0x04 picks ITEM_NAME_FULL[4],
			// with min and max both 0.
			ccList.add(new CheckerCriteria(context, MK350SLog.ITEM_NAME_FULL[src[i]], 0, 0));
		}
		return ccList;
	}

	/**
	 * Returns the stored criteria in ITEM_NAME order with parsed float bounds; empty strings mark
	 * absent keys. Text that does not parse makes Float.parseFloat throw NumberFormatException.
	 */
	public static List<CheckerCriteria> getCriteriaList(Context context) {
		List<CheckerCriteria> ccList = new ArrayList<CheckerCriteria>();
		SharedPreferences sp = context.getSharedPreferences(
				MK_CHECKER_PREFERENCE, Context.MODE_PRIVATE);
		for (int i = 0; i < MK350SLog.ITEM_NAME.length; i++) {
			String k = MK350SLog.ITEM_NAME[i]; // item
			String v = sp.getString(k, "");
			if (v.length() > 0) {
				StringTokenizer tk = new StringTokenizer(v, ",");
				String min = tk.nextToken();
				String max = tk.nextToken();
				ccList.add(new CheckerCriteria(context, MK350SLog.ITEM_NAME[i],
						Float.parseFloat(min), Float.parseFloat(max)));
			}
		}
		return ccList;
	}
	
	/**
	 * Wipes the file, then stores the flag as false and "0,0" for each defaultBasicList index that
	 * is below ITEM_NAME.length; indices outside that range are skipped.
	 */
	private static void restoreBasicList(Context context) {		
		Log.v("Bingo", "restoreBasicList");
		
		SharedPreferences sp = context.getSharedPreferences(MK_CHECKER_PREFERENCE, Context.MODE_PRIVATE);
		Editor se = sp.edit();
		se.clear();
		se.putBoolean(MK_CHECKER_ENABLE, false);
		for(int i=0;i<defaultBasicList.length;i++){
			if(MK350SLog.ITEM_NAME.length>defaultBasicList[i]){
				String k = MK350SLog.ITEM_NAME_FULL[defaultBasicList[i]];
				String v1 = 0 + "," + 0;
				Log.v("Bingo", "restoreBasicList " + k + " | " + v1);
				se.putString(k, v1);
			}
		}
		
		se.commit();
	}
	
	public static boolean isCheckEnabled(Context context) {
		SharedPreferences sp = context.getSharedPreferences(MK_CHECKER_PREFERENCE, Context.MODE_PRIVATE);
		// On the first call, when the flag key is absent, defaults are seeded, so a fresh store
		// reports the checker as off with up to five zero-bound criteria.
		if(!sp.contains(MK_CHECKER_ENABLE))restoreBasicList(context);
		return sp.getBoolean(MK_CHECKER_ENABLE, false);
	}
	
	/**
	 * A missing flag reads as false, so the first switch turns the checker on; it also creates the
	 * flag key, so restoreBasicList no longer runs after that.
	 */
	public static void switchChecker(Context context) {
		SharedPreferences sp = context.getSharedPreferences(MK_CHECKER_PREFERENCE, Context.MODE_PRIVATE);
		Editor se = sp.edit();
		se.putBoolean(MK_CHECKER_ENABLE, !sp.getBoolean(MK_CHECKER_ENABLE, false));
		se.commit();
	}
}
