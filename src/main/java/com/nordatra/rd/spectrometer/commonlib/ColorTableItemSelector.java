/*
 * Shows a dialog listing every entry of MK350SLog.ITEM_NAME in a three-column grid, where tapping
 * an entry toggles whether it is selected. Selection is held in selectedIDs, keyed by grid
 * position. An item starts out selected if its name is stored as a key in the
 * MK_CHECKER_PREFERENCE shared preferences. OK writes the selection back to those preferences and
 * then calls clView.basicTableInit(). Cancel leaves the preferences unchanged.
 */
package com.nordatra.rd.spectrometer.commonlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.diagram.list.ColorTableListView;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.util.HashMap;
import java.util.Map;

public class ColorTableItemSelector extends BasicDialog{
	
	TextView lbSetCriteria;
	GridView criteriaListView; 
	/**
	 * Used as a set: key and value are both the position as a decimal string, for example "4" maps
	 * to "4".
	 */
	Map<String,String> selectedIDs;
	ArrayAdapter<String> itemAdapter;
	ColorTableListView clView;
	
	public ColorTableItemSelector( Activity caller , ColorTableListView colorListView ) {
		// The dialog is built and shown here, before clView is assigned; the OK handler only reads
		// clView when it is clicked.
		super(caller);
		
		clView = colorListView;
	}
	
	public AlertDialog createDialog()
	{
		SharedPreferences sp = context.getSharedPreferences( "MK_CHECKER_PREFERENCE", Context.MODE_PRIVATE );
		
		AlertDialog aDlg = getDialgBuilder()
				.setIcon( R.drawable.ic_launcher )
				.setTitle( context.getString( R.string.cust_basic_list ) )
				.setPositiveButton( context.getString( R.string.ok ), new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton ) 
					{
						setRemoteSetting();
						
						// The preferences are saved before the list is reinitialised.
						clView.basicTableInit();
					}
				} )
				.setNegativeButton( context.getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int whichButton ) 
					{
					}
				} )
				.create();
		
		
		LinearLayout settingLayout = new LinearLayout( context );
		
		settingLayout.setOrientation( LinearLayout.VERTICAL );
		settingLayout.setPadding( BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING );
		
		lbSetCriteria = new TextView( context );
		lbSetCriteria.setTextAppearance( context, android.R.style.TextAppearance_Medium );
		lbSetCriteria.setTextColor( 0xffffffff );
		lbSetCriteria.setPadding( 0, 10, 0, 10 );
		settingLayout.addView( lbSetCriteria );
		
		criteriaListView = new GridView( context );
		criteriaListView.setBackgroundColor( Color.DKGRAY );
		criteriaListView.setNumColumns( 3 );
		criteriaListView.setHorizontalSpacing( 2 );
		criteriaListView.setVerticalSpacing( 2 );
		settingLayout.addView( criteriaListView );
		
		itemAdapter = new ArrayAdapter<String>(
				context,
				android.R.layout.simple_spinner_item, 
				MK350SLog.ITEM_NAME
				){
			public String getItem (int position )
			{
				// The backing array keeps the raw names, which are used as preference keys, while
				// the grid shows the translated text.
				return MK350SLog.getItemNameStringTranslated( context, MK350SLog.ITEM_NAME[position] );
			}
			public View getView( int position, View convertView, ViewGroup parent )
			{
				TextView v = ((TextView)super.getView(position, convertView, parent));
				FontHelper.applyFont( context, v );
				
				v.setTextColor( 0xffffffff );
				
				// Selected cells are painted red and the rest black. Cells are redrawn after each
				// toggle through notifyDataSetChanged.
				if( selectedIDs.containsKey( ""+position ) )
				{
					Log.v("Bingo","ss ? "+MK350SLog.ITEM_NAME[ position ]);
					v.setBackgroundColor( 0xffff0000 );
				}
				else
				{
					v.setBackgroundColor( 0xff000000 );
				}
				
				return v;
			}
		};
		
		criteriaListView.setAdapter( itemAdapter );
		
		criteriaListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position,
					long id) 
			{
				String k = ""+position;
				 
				// A tap toggles the item, so tapping position 2 twice adds "2" and then removes it
				// again.
				if( selectedIDs.containsKey( k ) )
				{
					selectedIDs.remove( k );
				}
				else
				{
					selectedIDs.put( k , k );
				}
				
				Log.v("Bingo","? ? ? ? "+k);
				refreshItemCountPrompt();
				itemAdapter.notifyDataSetChanged();
			}
		} );
		
		// Only whether a key is present counts, not its stored value. For example, if the name at
		// index 2 has any stored value, "2" becomes selected.
		selectedIDs = new HashMap<String, String>();
		for( int i = 0; i < MK350SLog.ITEM_NAME.length ; i++ )
		{
			String k = MK350SLog.ITEM_NAME[i];
			
			String v = sp.getString( k , null );
			if( v != null )
			{
				k = ""+i;
				
				selectedIDs.put( k , k );
			}
		}
		refreshItemCountPrompt();
		
		aDlg.setView( settingLayout );
		// Back cannot dismiss the dialog, so it closes only through OK or Cancel.
		aDlg.setCancelable( false );
		
		return aDlg;
	}
	
	void refreshItemCountPrompt()
	{
		// For three selected items this shows "3 " followed by the item_select string.
		lbSetCriteria.setText( selectedIDs.size() + " " + context.getString( R.string.item_select ) ); 
	}
	
	void setRemoteSetting() 
	{
		Log.v("Bingo","Write to MK_CHECKER_PREFERENCE");
		
		SharedPreferences sp = context.getSharedPreferences( "MK_CHECKER_PREFERENCE", Context.MODE_PRIVATE );
		SharedPreferences.Editor se = sp.edit();
		
		for( int i = 0; i < MK350SLog.ITEM_NAME.length ; i++ )
		{
			String k = MK350SLog.ITEM_NAME[i];
			
			if( selectedIDs.containsKey( ""+i ) )
			{
				// An item that is already stored keeps its existing value. An item selected for
				// the first time is stored as "0,0".
				String v1 = sp.getString( k, null );
				if( v1 == null )
				{
					v1 = "0,0";
					se.putString( k , v1 );
				}
			}
			else
			{
				// Deselected items have their key deleted, which is what marks them as not
				// selected on the next load.
				se.remove( k );
			}
		}
		// commit() writes the changes synchronously before it returns. That happens before the OK
		// handler calls basicTableInit().
		se.commit();
	}
}
