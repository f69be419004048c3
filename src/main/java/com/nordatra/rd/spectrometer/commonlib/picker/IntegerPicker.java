/*
 * A compound widget for choosing a whole number: it inflates a layout holding a title, a numeric
 * text field and up and down buttons, and keeps the current number in intValue. Each button click
 * first reads the typed text back through readValue, steps the number by one while staying within
 * valueMin..valueMax, then writes it back to the field.
 */
package com.nordatra.rd.spectrometer.commonlib.picker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.R;

public class IntegerPicker extends LinearLayout {

	TextView title;
	EditText value;
	Button up;
	Button down;
	/**
	 * The default range is 0 to 100, and the number starts at 0.
	 */
	int intValue=0;
	int valueMax=100;
	int valueMin=0;
	

	public IntegerPicker( Context context,  AttributeSet attrs) {
		super(context, attrs);
		initYourStuff(context);
	}
 
	public IntegerPicker( Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initYourStuff(context);
	}
 
	public IntegerPicker(Context context) {
		super(context);
		initYourStuff(context);
	}
 
	
	
	/**
	 * Each constructor calls this. The click listeners use value, which is only assigned further
	 * down; they can only run after this method has returned.
	 */
	void initYourStuff(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.integer_picker, this);
		
		up = (Button) findViewById(R.id.integer_picker_up);  
		up.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		readValue();
        		// With 100 typed and a maximum of 100, the step is skipped and the field keeps
        		// showing 100.
        		if(intValue<valueMax) intValue++;
				value.setText(""+intValue);
        	}
        });

        down = (Button) findViewById(R.id.integer_picker_down);  
        down.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v){
        		readValue();
        		if(intValue>valueMin) intValue--;
        		value.setText(""+intValue);
        	}
        });
        
        title=(TextView) findViewById(R.id.integer_picker_title);
        value=(EditText) findViewById(R.id.integer_picker_value);        
        // The buttons step from the number typed here (see readValue).
        value.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	// Takes a typed number into intValue, kept within valueMin..valueMax; an empty field, or a
	// number too long for an int, leaves intValue as it was.
	void readValue() {
		try {
			// Typing 250 gives min(100, 250) = 100, then max(0, 100) = 100.
			intValue = Math.max(valueMin, Math.min(valueMax, Integer.parseInt(value.getText().toString())));
		} catch (NumberFormatException e) {
		}
	}
 
	
}
