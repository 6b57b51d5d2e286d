/*
 * Activity for building a list of colours and choosing how they are shown, starting from a list
 * and type passed in the intent extras. Colours come from eight preset buttons, three RGB seek
 * bars, or the ColorPickerLayout. A confirmed pick is added to colorList (at most 14), drawn on
 * clearBtn and sent with BluetoothTool.writeSignColor(…, 2). The fade button switches the type
 * between Linear and Rectangle, and the type is kept both in the type field and in AppManager. The
 * OK button returns the list and type as the result. setColor updates the picker and the seek bars
 * from one ARGB value.
 */
package com.allanix.bledim.color.channel3;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.allanix.bledim.AppManager;
import com.allanix.bledim.CommonDef;
import com.allanix.bledim.CustomCallback;
import com.allanix.bledim.MyButton;
import com.allanix.bledim.R;
import com.allanix.bledim.bluetooth.BluetoothTool;
import com.allanix.bledim.color.BaseChannelActivity;

import java.util.ArrayList;

public class EditColorActivity extends BaseChannelActivity {
	
	public static final String PARAM_COLOR_LIST="color_list";
	public static final String	PARAM_COLOR_TYPE="color_type";
	private MyButton clearBtn;
	
	/**
	 * Never null after getData, so every later list operation can run without a check.
	 */
	private ArrayList<Integer> colorList;
	/**
	 * Stays Rectangle if no extras arrive; it is sent back as PARAM_COLOR_TYPE.
	 */
	private int type=CommonDef.ColorType_Rectangle;
	
	/**
	 * If extras exist but have no PARAM_COLOR_TYPE, Bundle.getInt returns 0 and type becomes 0.
	 */
	private void getData(){
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		if(null!=bundle){
			colorList=bundle.getIntegerArrayList(PARAM_COLOR_LIST);
			type=bundle.getInt(PARAM_COLOR_TYPE);	
		}
		if(null==colorList){
			colorList=new ArrayList<Integer>();
		}
	}
	/**
	 * An empty list skips setParams, so the button keeps its state from the layout; the clear
	 * listener is attached in either case.
	 */
	private void initClearBtn(){
		
		if(colorList.size()>0){
			clearBtn.setParams(colorList, type,getString(R.string.edit_activity_clear));
		}
	
		clearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Clearing sets the type to None, so the next confirmed pick switches it back to
				// Rectangle.
				colorList.clear();
				clearBtn.clear();
				clearBtn.setColorType(CommonDef.ColorType_None);
				AppManager.setColorType(CommonDef.ColorType_None);
				type=CommonDef.ColorType_None;
				clearBtn.invalidate();
				
				
			}
		});
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android does not accept window features once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_color);
		getData();
		clearBtn=(MyButton)findViewById(R.id.mybtn_clear);
		initClearBtn();
		// The starting image follows AppManager's type, not the type read from the extras, so the
		// two can disagree until the button is pressed.
		int initType=AppManager.getColorType();
		ImageButton ibFade = (ImageButton) findViewById(R.id.ibt_1);
		if(initType==CommonDef.ColorType_Linear){
			ibFade.setBackgroundResource(R.drawable.fade_2);
		}else{
			ibFade.setBackgroundResource(R.drawable.jump_2);
		}
	
		
		ibFade.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Any type other than Linear, None included, switches to Linear; only Linear
				// switches to Rectangle.
				if(AppManager.getColorType()==CommonDef.ColorType_Linear){
					AppManager.setColorType(CommonDef.ColorType_Rectangle);
					clearBtn.setColorType(CommonDef.ColorType_Rectangle);
					view.setBackgroundResource(R.drawable.jump_2);
					type=CommonDef.ColorType_Rectangle;
				}else{
					AppManager.setColorType(CommonDef.ColorType_Linear);
					clearBtn.setColorType(CommonDef.ColorType_Linear);
					view.setBackgroundResource(R.drawable.fade_2);
					type=CommonDef.ColorType_Linear;
				}
				clearBtn.invalidate();
			}
		});
		
		ImageButton rightIB=(ImageButton)findViewById(R.id.ib_edit_color_ok);
		rightIB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
					// The live colorList goes out, so any clear or add done on this screen is part
					// of the result.
					Intent intent=new Intent();
					intent.putIntegerArrayListExtra(PARAM_COLOR_LIST, colorList);
					intent.putExtra(PARAM_COLOR_TYPE, type);
					setResult(RESULT_OK,intent);
					finish();
				
			}
		});
		
		m_colorPickLayout = (ColorPickerLayout)findViewById(R.id.color_picker_1);
		
		// Looks up bt_ed_1 to bt_ed_8 by name, so each id must exist in the layout.
		for (int i = 1; i <= 8; ++i) {
			Button btn = (Button)findViewById(getResources().getIdentifier("bt_ed_"+i, "id", "com.allanix.bledim"));
			
			btn.setOnClickListener(new OnClickListener() {
				
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(View arg0) {
					// The cast works only if each preset button's background is a plain
					// ColorDrawable.
					ColorDrawable cd = (ColorDrawable)btn.getBackground();
					int valNew = cd.getColor();
					AppManager.setCurEditColor(valNew);
					// A preset sends its colour at once and sets the current edit colour, but does
					// not add it to colorList.
					BluetoothTool.writeSignColor(valNew,2);
				}
			});
		}
		
		// 初始化SeekBar
		final int[] RGB = new int[]{
			0,
			0,
			0,
		};
		// Every bar gets its own listener, but each one reads all three bars, so it does not
		// matter which bar moved.
		for (int i = 1; i <= 3; ++i) {
			SeekBar sb = (SeekBar)findViewById(getResources().getIdentifier("sb_color_"+i, "id", "com.allanix.bledim"));
			TextView tv = (TextView)findViewById(getResources().getIdentifier("tv_color_"+i, "id", "com.allanix.bledim"));
			tv.setTag(i);
			sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{
					
				}
				
				@Override
				public void onProgressChanged(SeekBar arg0, int value, boolean arg2)
				{
					// Progress of all three bars is read again into the shared RGB array.
					for (int i = 1; i <= 3; ++i) {
						int id = getResources().getIdentifier("sb_color_"+i, "id", "com.allanix.bledim");
						SeekBar sbBarX = (SeekBar)findViewById(id);
						RGB[i-1] = sbBarX.getProgress();
					}
					// Color.rgb sets alpha to 255; bars at 255, 128, 0 give 0xFFFF8000.
					AppManager.setCurEditColor(Color.rgb(RGB[0], RGB[1], RGB[2]));
				}
			});
		}
		
		m_colorPickLayout.setPickupColorCallback(new CustomCallback()
		{
			@Override
			public void pickupColorCallback(int argb)
			{
				AppManager.setCurEditColor(argb);
			}

			@Override
			public void sureToPickupColorCallback(int argb) {
				// With 14 colours already stored, a confirmation only shows the toast and neither
				// sends nor stores anything.
				if(null!=colorList&&colorList.size()>=14){
					Toast.makeText(EditColorActivity.this, getString(R.string.max_colors_is_fourteen),Toast.LENGTH_SHORT).show();
					return;
				}
				
				//自动存入
				if(CommonDef.ColorType_None==clearBtn.getColorType()){
					// After a clear the type is None, so the first new colour sets it back to
					// Rectangle and updates the fade button image.
					clearBtn.setColorType(CommonDef.ColorType_Rectangle);
					AppManager.setColorType(CommonDef.ColorType_Rectangle);
					findViewById(R.id.ibt_1).setBackgroundResource(R.drawable.jump_2);
					type=CommonDef.ColorType_Rectangle;
				}
				// The list and the button's colours grow together, one append each, before the
				// colour is sent.
				colorList.add(argb);
				clearBtn.pushColor(argb);
				BluetoothTool.writeSignColor(argb,2);
				
			}
		});
		
		// Registered with AppManager only after every view and listener is set up.
		AppManager.setEditColorActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_color, menu);
		return true;
	}
	
	

	private ColorPickerLayout m_colorPickLayout;
	
	/**
	 * The colour is split into its red, green and blue parts; the alpha part is ignored.
	 */
	private void setLoadingBar(int argb) {
		int[] RGB = new int[]{
			Color.red(argb),
			Color.green(argb),
			Color.blue(argb),
		};
		
		String[] BARS = new String[]{
			"R:",
			"G:",
			"B:",
		};
		
		for (int i = 1; i <= 3; ++i) {
	        SeekBar sb = (SeekBar) findViewById(getResources().getIdentifier("sb_color_"+i, "id", "com.allanix.bledim"));
	        // Changing the progress fires onProgressChanged, which rebuilds the current edit
	        // colour from the bars with alpha 255.
	        sb.setProgress(RGB[i-1]);
			TextView tv = (TextView)findViewById(getResources().getIdentifier("tv_color_"+i, "id", "com.allanix.bledim"));
			// The labels change only here, not when the user drags a bar; 0xFFFF8000 shows R:255,
			// G:128, B:0.
			tv.setText(BARS[i-1] + RGB[i-1]);
		}
	}
	
	@Override
	public void setColor(int argb) {
		// The picker display is updated first, then the bars and their labels.
		m_colorPickLayout.setColor(argb);
		setLoadingBar(argb);
	}
}
