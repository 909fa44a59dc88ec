/*
 * Maps six integer ids to fixed muted RGB colors through a switch over shared static fields; any
 * other id gets Android's full-intensity Color.GREEN instead of the muted GREEN field.
 */
package com.hf.appliftsdk.android.backend;

import android.graphics.Color;

public class GameFinderColorCodes {
	
	/**
	 * These fields are not final and getColorForId reads them on every call, so reassigning one
	 * changes the color later returned for its id.
	 */
	public static int GREEN = Color.rgb(45, 153,  31);
	public static int RED = Color.rgb(153,   31,  31);
	public static int VIOLET = Color.rgb(122,31, 153);
	public static int BLUE = Color.rgb(31,33,153);
	public static int YELLOW = Color.rgb(153,137,31);
	public static int TURQUOISE = Color.rgb(31,151,153);
	
	public static int getColorForId(int id){
		//maps category ids to their colors; unknown ids fall back to plain green
		switch(id) {
			case 1: return GameFinderColorCodes.GREEN;
			case 10: return GameFinderColorCodes.RED;
			case 18: return GameFinderColorCodes.VIOLET;
			case 7: return GameFinderColorCodes.BLUE;
			case 14: return GameFinderColorCodes.YELLOW;
			case 22: return GameFinderColorCodes.TURQUOISE;
			default: return Color.GREEN;
		 }
	}
}
