/*
 * Turns a numeric color code string into an Android color int. Codes "0" to "7" each map to a
 * fixed hex color; any other code falls back to #FFFFFF.
 */
package com.garsalin.upen.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;

public class ColorUtil {
	@SuppressLint("NewApi")
	public static int getColorByCode(String colorCode) {
		int color;
		// A null colorCode throws NullPointerException here, because equals is called on it.
		if (colorCode.equals("0")) {
			color = Color.parseColor("#EA5834");
		} else if (colorCode.equals("1")) {
			color = Color.parseColor("#EA9518");
		} else if (colorCode.equals("2")) {
			color = Color.parseColor("#F4EA2A");
		} else if (colorCode.equals("3")) {
			color = Color.parseColor("#7CDD07");
		} else if (colorCode.equals("4")) {
			color = Color.parseColor("#2EB7EA");
		} else if (colorCode.equals("5")) {
			color = Color.parseColor("#7B65F3");
		} else if (colorCode.equals("6")) {
			color = Color.parseColor("#D70867");
		} else if (colorCode.equals("7")) {
			color = Color.parseColor("#515151");
		} else {
			// Any code outside "0" to "7", such as "8", gets #FFFFFF.
			color = Color.parseColor("#FFFFFF");
		}
		return color;
	}
}
