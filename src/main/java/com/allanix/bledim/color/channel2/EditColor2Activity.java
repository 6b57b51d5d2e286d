/*
 * Edits the colour list for the second channel and hands it back to the caller. The starting list
 * and type are read from the intent. A wheel pick or the three sliders set AppManager's current
 * edit colour, and a preset button also writes its colour to the device. A confirming centre tap
 * on the wheel adds the current edit colour to the list, capped at 14, shows it on the clear
 * button and writes it to the device. The type is mirrored in the local field, on the clear button
 * and in AppManager, and the handlers keep the three in step; OK returns list and type with
 * RESULT_OK.
 */
package com.allanix.bledim.color.channel2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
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

public class EditColor2Activity extends BaseChannelActivity {
	public static final String PARAM_COLOR_LIST = "color_list";
	public static final String PARAM_COLOR_TYPE = "color_type";
	private MyButton clearBtn;
	private ArrayList<Integer> colorList;
	/**
	 * Begins as Rectangle; getData replaces it whenever extras exist, with 0 if the type key is
	 * missing, as Bundle.getInt defaults to 0.
	 */
	private int type=CommonDef.ColorType_Rectangle;
	private ColorPickerLayoutC2 m_colorPickLayout;
	/**
	 * Ensures colorList is never null afterwards: a missing bundle or list yields a fresh empty
	 * list.
	 */
	private void getData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// 获取传递过来的颜色列表
			colorList = bundle.getIntegerArrayList(PARAM_COLOR_LIST);
			type = bundle.getInt(PARAM_COLOR_TYPE);
		}
		if (colorList == null) {
			colorList = new ArrayList<Integer>();
		}

	}

	private void initClearBtn() {
		if (colorList.size() > 0) {
			clearBtn.setParams(colorList, type,getString(R.string.edit_activity_clear));
		}
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清除颜色列表和中央颜色按钮里面存放的颜色
				colorList.clear();
				// The list, the button's colours and the type in all three places are reset; a
				// later confirm restores Rectangle.
				clearBtn.clear();
				clearBtn.setColorType(CommonDef.ColorType_None);		
				AppManager.setColorType(CommonDef.ColorType_None);
				type = CommonDef.ColorType_None;
				clearBtn.invalidate();
			}
		});
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_color, menu);
        return true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_color_c2);
		// 获取数据
		getData();
		// 初始化清除按钮
		clearBtn = (MyButton) findViewById(R.id.mybtn_clear);
		initClearBtn();
		//设置 fade or jump
	    int  nowType =  AppManager.getColorType();
	    ImageButton fJButton = (ImageButton) findViewById(R.id.ibt_1);
	    if(nowType == CommonDef.ColorType_Linear){
	    	fJButton.setBackgroundResource(R.drawable.fade_2);
	    }else{
	    	fJButton.setBackgroundResource(R.drawable.jump_2);
	    }
	    fJButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Branches on AppManager's type, so a None left by a clear toggles to Linear, and
				// Linear toggles to Rectangle.
				if(AppManager.getColorType() == CommonDef.ColorType_Linear){//fade to jump
					AppManager.setColorType(CommonDef.ColorType_Rectangle);
					clearBtn.setColorType(CommonDef.ColorType_Rectangle);					
					v.setBackgroundResource(R.drawable.jump_2);
					type=CommonDef.ColorType_Rectangle;
				}else{//jump to fade
					AppManager.setColorType(CommonDef.ColorType_Linear);
					clearBtn.setColorType(CommonDef.ColorType_Linear);	
					v.setBackgroundResource(R.drawable.fade_2);
					type=CommonDef.ColorType_Linear;
				}
				clearBtn.invalidate();
			}
	    });
		// 完成按钮
		ImageButton btn = (ImageButton) findViewById(R.id.ib_edit_color_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// 将颜色列表传回
				intent.putIntegerArrayListExtra(PARAM_COLOR_LIST, colorList);
				intent.putExtra(PARAM_COLOR_TYPE, type);
				
				// 设置结果，并进行传送
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// 颜色拾取器视图布局
		m_colorPickLayout = (ColorPickerLayoutC2) findViewById(R.id.color_picker_1);
		// 1-8的颜色设置点击事件
		for (int i = 1; i <= 8; i++) {
			// Presets bt_ed_1 to bt_ed_8 are found by resource name in the app package and must
			// all be present in this layout.
			Button button = (Button)findViewById(getResources().getIdentifier("bt_ed_" + i, "id", "com.allanix.bledim"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				@TargetApi(11)
				public void onClick(View v) {
					Button button = (Button) v;
					// The preset's background has to be a ColorDrawable; its colour becomes the
					// current edit colour and is written to the device, but it is not stored in
					// the list.
					ColorDrawable colorDrawable = (ColorDrawable) button.getBackground();
					int color = colorDrawable.getColor();
					AppManager.setCurEditColor(color);
					BluetoothTool.writeSignColor(color,1);
				}
			});
		}
		//sb_color_1  WW
		//sb_color_2  DW
		//sb_color_3  B
		//bt_ed_x is preset color
		//tv_color_x is the tag of sb_color_x 
		final int []color = {0, 0, 0};
		for (int i = 1; i <= 3; i++) {
			SeekBar sb = (SeekBar)findViewById(getResources().getIdentifier("sb_color_" + i, "id", "com.allanix.bledim"));
			TextView txt = (TextView)findViewById(getResources().getIdentifier("tv_color_" + i, "id", "com.allanix.bledim"));
			txt.setTag(i);
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					for (int i = 1; i <= 3; i++) {
						SeekBar sb = (SeekBar)findViewById(getResources().getIdentifier("sb_color_" + i, "id", "com.allanix.bledim"));
						color[i-1] = sb.getProgress();
					}
					// The sliders give red, green and blue in order: progress 255, 128 and 0
					// yields Color.rgb(255, 128, 0).
					AppManager.setCurEditColor(Color.rgb(color[0], color[1], color[2]));
				}
			});
		}
		
		
		m_colorPickLayout.setPickupColorCallback(new CustomCallback() {
			@Override
			public void sureToPickupColorCallback(int color) {
				// At 14 stored colours the confirm is refused with a toast, and nothing is added
				// or sent.
				if (colorList != null && colorList.size() >= 14) {
					Toast.makeText(EditColor2Activity.this,
							getString(R.string.max_colors_is_fourteen), Toast.LENGTH_SHORT).show();
					return;
				}
				// A None type, left by a clear, becomes Rectangle in all three places, and the
				// toggle shows jump before the colour is added.
				if(CommonDef.ColorType_None == clearBtn.getColorType()){
					clearBtn.setColorType(CommonDef.ColorType_Rectangle);	
					AppManager.setColorType(CommonDef.ColorType_Rectangle);	
					findViewById(R.id.ibt_1).setBackgroundResource(R.drawable.jump_2);
					type=CommonDef.ColorType_Rectangle;
				}
				colorList.add(color);
				clearBtn.pushColor(color);
				BluetoothTool.writeSignColor(color,1);
			}
			
			@Override
			public void pickupColorCallback(int color) {
				AppManager.setCurEditColor(color);
			}
		});
		AppManager.setEditColorActivity(this);
	}
	
	
	/**
	 * Sets each slider and label from one colour channel; 0xFF336699 gives ww:51, dw:102, B:153. A
	 * setProgress that changes a value fires the listener above, which then rebuilds AppManager's
	 * current edit colour from all three sliders.
	 */
	private void setLoadingBar(int color){
		int colorArr[] = {0, 0, 0};
		String colorName[] = {"ww:", "dw:", "B:"};
		colorArr[0] = Color.red(color);
		colorArr[1] = Color.green(color);
		colorArr[2] = Color.blue(color);
		for (int i = 1; i <= 3; i++) {
			SeekBar sb = (SeekBar)findViewById(getResources().getIdentifier("sb_color_" + i, "id", "com.allanix.bledim"));
			sb.setProgress(colorArr[i-1]);
			TextView txt = (TextView)findViewById(getResources().getIdentifier("tv_color_" + i, "id", "com.allanix.bledim"));
			txt.setText(colorName[i-1] + colorArr[i-1]);
		}	
	}
	
	/**
	 * Syncs the wheel marker and the sliders to the given colour.
	 */
	@Override
	public void setColor(int color) {
		m_colorPickLayout.setColor(color);
		setLoadingBar(color);
	}
}
