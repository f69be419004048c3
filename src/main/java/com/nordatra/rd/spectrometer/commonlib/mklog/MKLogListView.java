/*
 * Shows the .XLS log files of the document directory as a list, passes the user's choices to an
 * MKLogViewer, and lets a row be deleted after a sideways swipe. refreshLogList builds the Items
 * and a new ItemAdapter. onTouchEvent measures how far each touch moved sideways before the item
 * click handler runs; that handler then either toggles delete mode for the tapped row or selects
 * or deselects a log. In single choice mode a selection replaces the viewer's log. In multiple
 * mode logs are added, and each selected row is tinted with the color the viewer returns, kept in
 * selectedItemColors. viewerDelegate must be set before any tap or selectItem call, because
 * selection calls it directly.
 */
package com.nordatra.rd.spectrometer.commonlib.mklog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class MKLogListView extends ListView {
	/**
	 * Row backgrounds: white for plain rows, light gray for the row in delete mode.
	 */
	public static final int ITEM_NORMAL_BG_COLOR	    = Color.WHITE; /*back ground color*/
	public static final int ITEM_SELECTED_BG_COLOR     = Color.CYAN; /*back ground color*/
	public static final int ITEM_DELETING_BG_COLOR     = Color.LTGRAY; /*back ground color*/
	public static final int ITEM_MAIN_TEXT_COLOR 		= Color.BLACK;
	public static final int ITEM_SUB_TEXT_COLOR 		= Color.GRAY;
	public static final int DIVIDER_COLOR 				= Color.GRAY;

	/**
	 * Backing list of the current adapter, replaced by each refreshLogList. ArrayAdapter.remove
	 * edits this same list, so indexes keep matching list positions, which the click handler
	 * relies on in listItems.get(position).
	 */
	public ArrayList<Item> listItems;
	public MKLogViewer      viewerDelegate;

    /**
     * Row last tapped. getView only checks it for null, so the gradient highlight in single choice
     * mode appears only after the first tap.
     */
    View 				lastLogItem;
    /**
     * Set on each touch release: whether that gesture moved sideways far enough to count as a
     * swipe.
     */
    boolean 			loglistSlidingDetectFlag = false;
    /**
     * True while the row at currentLogPosition is in delete mode, which draws it gray with its
     * delete button shown.
     */
    boolean 			loglistSlidingFlag = false;
    /**
     * Position of the last tapped row; it is the only row that can show the single choice
     * highlight or the delete button.
     */
    int 				currentLogPosition = 0;
    float 				startX;

	/**
	 * Tint for each log file name selected in multiple choice mode, in selection order. A row
	 * whose name is a key is drawn with the gradient and its name in that color.
	 */
	public LinkedHashMap<String, ColorItem> selectedItemColors = new LinkedHashMap<String, ColorItem>();
	
	private Context mContext = null;
	
	public class Item{
		public String nameText = null;
		public String detailText = null;
	}

	/**
	 * Views of one inflated row, stored as the row's tag so that a recycled row needs no
	 * findViewById lookups.
	 */
	public class ItemViewCache {
		public TextView nameText = null;
		public TextView detailText = null;
		public Button del = null;
		public View me  = null;
	}

	public class ItemAdapter extends ArrayAdapter<Item> {

		public ItemAdapter(Context context, int textViewResourceId, List<Item> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			final ItemViewCache cache;
			final View meView;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.ext_log_cell, null);
				cache = new ItemViewCache();
				cache.nameText = (TextView)view.findViewById(R.id.fullnameText);
                cache.detailText = (TextView)view.findViewById(R.id.detailText);
                cache.me = view;
                cache.del = (Button)view.findViewById(R.id.btn_del);
                view.setTag(cache);
            } else {
                cache = (ItemViewCache)convertView.getTag();
                view = cache.me;
            }
			
			meView = cache.me;
            // A new listener is set on every bind, so the captured position always matches the
            // item this row now shows.
            cache.del.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.v("Bingo", "remove ..." + getItem(position).nameText + " / " + position);

                    loglistSlidingFlag = false;

                    v.setVisibility(View.GONE);
                    // The viewer drops the log now, as on a deselect, so the other tints are
                    // recomputed; the file itself is deleted only when the animation ends.
                    onItemDeselected(getItem(position).nameText);
                    removeRowWithAnimation(getItem(position), meView);
                }

            });
			

			TextView nameView = cache.nameText;
			TextView detailView = cache.detailText;

			nameView.setText(getItem(position).nameText);
			detailView.setText(getItem(position).detailText);
			
			nameView.setTypeface(FontHelper.customerTypeface(mContext));
			detailView.setTypeface(FontHelper.customerTypeface(mContext));
			
			nameView.setTextColor(MKLogListView.ITEM_MAIN_TEXT_COLOR);
			detailView.setTextColor(MKLogListView.ITEM_SUB_TEXT_COLOR);
			
			// Hidden by default because recycled rows keep their old visibility; only the
			// delete-mode branch below shows it.
			cache.del.setVisibility(View.GONE);


			/** set background */
			int gradientTop = 0xFF009FFF;
			int gradientBottom = 0xFF00BFFF;
			GradientDrawable gradientDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { gradientTop, gradientBottom }
					);
			// Only the tapped row gets special treatment: gray with the delete button while in
			// delete mode, otherwise the gradient once a row has been tapped in single choice
			// mode.
			if (position == currentLogPosition) {
				
				if (loglistSlidingFlag){
					view.setBackgroundColor(ITEM_DELETING_BG_COLOR);
					cache.del.setVisibility(View.VISIBLE);
				}else{
					if (lastLogItem != null) {
						if (getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
							view.setBackgroundDrawable(gradientDrawable);
						}
					}
				}
			}else{
				view.setBackgroundColor(ITEM_NORMAL_BG_COLOR);
			}
			
			// In multiple choice mode this replaces the background chosen above, so that selection
			// and tint alone decide how the row looks.
			if (getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
				if (selectedItemColors.containsKey(getItem(position).nameText)){
					view.setBackgroundDrawable(gradientDrawable);
					nameView.setTextColor(selectedItemColors.get(nameView.getText()).color);
					Log.v("Bingo", "found " + getItem(position).nameText);
				}
				else{
					view.setBackgroundColor(ITEM_NORMAL_BG_COLOR);
				}
			}
			
			return view;
		}



		/**
		 * Shrinks the row's height linearly toward zero over 300 ms, then removes the item. With a
		 * 100 px row, interpolatedTime 0.25 gives 75 px. A height of 0 is never written, so the
		 * last frame keeps the last positive height.
		 */
		private void removeRowWithAnimation(final Item item, final View row) {
	        final int initialHeight = row.getHeight();

	        Animation anim = new Animation() {
	            @Override
	            protected void applyTransformation(float interpolatedTime, Transformation t) {
	                super.applyTransformation(interpolatedTime, t);
	                int newHeight = (int)(initialHeight * (1 - interpolatedTime));
	                if (newHeight > 0) {
	                    row.getLayoutParams().height = newHeight;
	                    row.requestLayout();
	                }
	            }
	        };
	        anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // restore the row's initial height before removing it
                    row.getLayoutParams().height = initialHeight;
                    row.requestLayout();
                    // The restored view is reused by getView for other items, and getView never
                    // resets the height.
                    removeRow(item);
                }
            });

	        anim.setDuration(300);
	        row.startAnimation(anim);
	    }
		
		/**
		 * Deletes the log file by name in the document directory, then removes the item and keeps
		 * check marks and currentLogPosition aligned. Example: with 5 rows and row 1 removed, 4
		 * remain; the checks of old rows 2..4 move to 1..3, slot 4 is cleared, and a
		 * currentLogPosition of 3 becomes 2.
		 */
		private void removeRow(Item item){
        	/** Delete file */
            File file= new File(UprTelnetClient.getDocumentDir(getContext()), item.nameText);
            file.delete();
			
            // Read before remove, which shifts every later item up by one.
            int position = getPosition(item);
        	remove(item);
        	// The rows below move up one, and so do their checked states and the tapped row.
        	for (int i = position; i < getCount(); i++)
        		setItemChecked(i, isItemChecked(i + 1));
        	setItemChecked(getCount(), false);
        	if (currentLogPosition > position)
        		currentLogPosition--;
            notifyDataSetChanged();
		}
		
	}

	@Override
	public void clearChoices() {
		super.clearChoices();
		//unselect all
		selectedItemColors.clear();
	}

	public MKLogListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initYourStuff(context);
	}

	public MKLogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initYourStuff(context);
	}

	public MKLogListView(Context context) {
		super(context);
		initYourStuff(context);
	}


	/**
	 * Shared by all constructors: starts in single choice mode, draws 1 px gray dividers on a
	 * white list, and installs the click handler that drives selection and delete mode.
	 */
	void initYourStuff(Context context) {
		mContext = context;
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Keeps the delete button inside each row from taking focus, so that taps on a row still
        // reach the item click listener.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setDivider(new ColorDrawable(DIVIDER_COLOR));
        setDividerHeight(1);
        //set background to White.
    	setBackgroundColor(Color.WHITE);
    	
    	setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

				lastLogItem = view;
				currentLogPosition = position;
				
				// A swipe toggles delete mode. The next plain tap on any row only ends delete
				// mode. Otherwise the tap selects the log or, in multiple mode, may deselect it.
				if (loglistSlidingDetectFlag) {
					loglistSlidingFlag = loglistSlidingFlag? false: true;
				}else{
					if (loglistSlidingFlag ) {
						loglistSlidingFlag = false;
					}else{
						
						ListView listview = (ListView)parent;
						Log.v("Bingo", "onItemClick " + position);
						if ((listview.getChoiceMode() != ListView.CHOICE_MODE_SINGLE)) {
							//multiple choice mode: a click may also uncheck an item
							if (listview.isItemChecked(position) == false){
								Log.v("Bingo", "de select " + listItems.get(position).nameText);
								onItemDeselected(listItems.get(position).nameText);
							}else{
								Log.v("Bingo", "select ?????" );
								onItemSelected(listItems.get(position).nameText, position);
							}
						}else{
						
							Log.v("Bingo", "select ?????" );
							onItemSelected(listItems.get(position).nameText, position);
						}
					}			
				}
                ((ItemAdapter) MKLogListView.this.getAdapter()).notifyDataSetChanged();
				
			}
		});

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// 1. Remember where the touch started.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			startX = event.getRawX();
		}

		// 2. On release, a horizontal move longer than a row's height counts as sliding
		if(event.getAction()==MotionEvent.ACTION_UP){
			
			if (this.getCount() > 0){

					// The threshold is the first visible row's height. With 60 px rows, an 80 px
					// sideways move counts as a swipe and 40 px does not. The flag is set before
					// super.onTouchEvent, where the list handles the release and clicks the item.
					loglistSlidingDetectFlag = (Math.abs(event.getRawX() - startX) > this.getChildAt(0).getHeight())? true: false;

					Log.e("Bingo", " sliding? " + loglistSlidingDetectFlag);
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Rebuilds the list from the files in the document directory whose names end in upper-case
	 * .XLS, sorted by path, each shown with its last-modified date (long style) and time (short
	 * style), and sets a new adapter. If the directory cannot be listed, the current list and
	 * adapter stay as they are.
	 */
	public void refreshLogList(){
        Log.v("Bingo", "Log List View refreshLogList?");
        File documentDir = new File(UprTelnetClient.getDocumentDir(getContext()));
	    File[] files = documentDir.listFiles();
        if (files != null) {
        	Arrays.sort(files);
        	listItems = new ArrayList<Item>();
        	DateFormat shortFormat = DateFormat.getDateTimeInstance(DateFormat.LONG
		               , DateFormat.SHORT);
            Item tmp = null;
            if (files != null) {
	            for(File inFile : files)
	            {
	            	if (inFile.isFile() && inFile.getName().endsWith(".XLS")){
	                    tmp = new Item();
	                    tmp.nameText = inFile.getName();
	                    tmp.detailText = shortFormat.format(new Date(inFile.lastModified()));
	                    listItems.add(tmp);
	            	}
	            }
            } else {
                Log.v("Bingo", "MKDiagramsSCN get no logs");
            }
            
            ItemAdapter adapter = new ItemAdapter(
    				getContext(),
    				R.id.fullnameText, // don't care
    				listItems
    		);

    		setAdapter(adapter); 
        }       
	}
	
	/**
	 * Selects a log by file name as if it had been tapped. A name not in listItems falls back to
	 * position 0, but the viewer still receives the given name.
	 */
	public void selectItem(String NameText){
		int position = 0;
        int i = 0;
        for (Item tmp: listItems) {
        	if (NameText.equals(tmp.nameText)){
        		position = i;
        		break;
        	}
            i++;
        }
        
        onItemSelected(NameText, position);
	}
	
	
	//
	// event
	//
	
	protected void onItemSelected(String nameText, int position) {
		
		// Checks the row first. In single mode the viewer's log is then replaced; in multiple mode
		// the log is added and the color the viewer assigns to it is stored for drawing.
		Log.v("Bingo", "onItemSelected !!!! " + nameText + "/" + position);

		this.setItemChecked(position, true);
		int choiceMode = this.getChoiceMode();
		if (ListView.CHOICE_MODE_SINGLE == choiceMode) {
			viewerDelegate.setLog(nameText);
		}else if (ListView.CHOICE_MODE_MULTIPLE == choiceMode) {
			viewerDelegate.addLog(nameText);
            
            int color = viewerDelegate.getLogColor(nameText);
            
            if (color != 0) {
           	 selectedItemColors.put(nameText, new ColorItem(color, position, nameText));
            }else{
            	
            	//no color assigned to this log, so uncheck it again
            	this.setItemChecked(position, false);
            }
		}
	}

	/**
	 * Used both by a deselecting tap and by the delete button. It drops the log and its tint, then
	 * asks the viewer again for the color of every remaining log.
	 */
	protected void onItemDeselected(String nameText){
		viewerDelegate.removeLog(nameText);
		selectedItemColors.remove(nameText);
		
		//re-calculate color
		for (String theKey: selectedItemColors.keySet()) {
			ColorItem tmp = selectedItemColors.get(theKey);
			tmp.color = viewerDelegate.getLogColor(theKey);
		}
	}
	


	
	/**
	 * Tint record for one selected log; getView reads only color from it.
	 */
	private class ColorItem {
		 public int color = 0;
		 public int pos = -1;
		 public String name = null;
	     public ColorItem(int color, int pos, String name) {
	    	 this.color = color;
	    	 this.pos = pos;
	    	 this.name = name;
	     }
	 }
	
	

}
