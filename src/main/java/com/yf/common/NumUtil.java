/*
 * Maps small integers to drawable resource ids so that a caller can show counts as images, falling
 * back to the zero image for values outside the covered range.
 */
package com.yf.common;

import com.yf.alarm.R;

public class NumUtil {

	/**
	 * Digits 0 to 9 pick num0 through num9, while any other value, such as 12 or -1, keeps the
	 * initial num0.
	 */
	public static int getImageNumber(int num){
		int lResult = R.drawable.num0;
		switch (num) {
		case 0:
			lResult = R.drawable.num0;
			break;
		case 1:
			lResult = R.drawable.num1;
			break;
		case 2:
			lResult = R.drawable.num2;
			break;
		case 3:
			lResult = R.drawable.num3;
			break;
		case 4:
			lResult = R.drawable.num4;
			break;
		case 5:
			lResult = R.drawable.num5;
			break;		
		case 6:
			lResult = R.drawable.num6;
			break;		
		case 7:
			lResult = R.drawable.num7;
			break;
		case 8:
			lResult = R.drawable.num8;
			break;
		case 9:
			lResult = R.drawable.num9;
			break;
		default:
			break;
		}
		return lResult;
	}
	
	/**
	 * Only 0 to 4 have their own xh image, so a value of 7 hits the default branch and returns
	 * xh0, looking the same as 0.
	 */
	public static int getGpsImage(int num){
		int lResult= R.drawable.xh0;
		switch(num){
		case 0:
			lResult =R.drawable.xh0;
			break;
		case 1:
			lResult =R.drawable.xh1;
			break;
		case 2:
				lResult =R.drawable.xh2;
			break;
		case 3:
			lResult =R.drawable.xh3;
			break;
		case 4:
			lResult =R.drawable.xh4;
			break;
		default:
			break;
		}
		
		return lResult;
	}
}
