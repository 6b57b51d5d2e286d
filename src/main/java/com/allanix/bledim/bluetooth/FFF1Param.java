package com.allanix.bledim.bluetooth;

/**
 * A holder of three public ints. The constructor sets only colorChannel, and btnNum starts at
 * zero.
 */
public class FFF1Param {
	public int colorChannel = 0x02;		//拔码
	public int onff = 0x01;				//开关
	public int btnNum;					//第几个键
	
	public FFF1Param(int colorChannel) {
		this.colorChannel = colorChannel;
	}
}
