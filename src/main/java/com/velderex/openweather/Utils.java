/*
 * Static helpers used for display. Some set a TextView's text with a size or colour span over
 * given character ranges, and one pads numbers to two digits. Another converts Celsius text to
 * Fahrenheit, and a pair chooses a base and a range for drawing a set of graph points.
 */
package com.velderex.openweather;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

public class Utils {
	
	public static void setTextForSize(TextView textview, String text,
			int start, int end, float sizerate) {
		
		SpannableStringBuilder sp = new SpannableStringBuilder(text);
		// start and end are character offsets with end exclusive; offsets outside the text make
		// setSpan throw.
		sp.setSpan(new RelativeSizeSpan(sizerate), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textview.setText("");
		textview.append(sp);
	}
	
	public static void setTextForColor(TextView textview, String text,
			int start, int end, int color) {
		
		SpannableStringBuilder sp = new SpannableStringBuilder(text);
		sp.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textview.setText("");
		textview.append(sp);
	}
	
	public static void setTextForColor(TextView textview, String text,
			int[] points, int color) {
		
		SpannableStringBuilder sp = new SpannableStringBuilder(text);
		// points holds start and end pairs, e.g. {0,2,5,7} colours characters 0 to 1 and 5 to 6;
		// an odd length reads past the array.
		for (int i = 0, length = points.length; i < length; i+=2) {
			sp.setSpan(new ForegroundColorSpan(color), points[i], points[i+1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		textview.setText("");
		textview.append(sp);
	}
	
	/**
	 * Returns {origin, divide}: the minimum and the spread, or, when the spread is below min, a
	 * band of width min centred on the rounded-up mean. E.g. points {10,12,14} with min 10 have
	 * spread 4 and mean 12, giving {7,10}.
	 */
	public static int[] getOriginDivideForGraph(int[] points, int min) {
		int[] option = getPointOption(points);
		int origin = option[0];
		int divide = Math.abs(option[1] - option[0]);
		if (divide < min) {
			divide = min;
			origin = option[2] - divide/2;
		}
		return new int[]{origin, divide};
	}
	
	private static int[] getPointOption(int[] points) {
		// min and max start from the first two points, and the loop still visits every point, so
		// both come out right; at least two points are needed.
		int[] values = new int[]{points[0], points[1], 0};
		for (int j = 0, length = points.length; j < length; j++) {
			if (points[j] < values[0])
				values[0] = points[j];
			if (points[j] > values[1])
				values[1] = points[j];
			values[2] += points[j];
		}
		// 0 : min / 1 : max / 2 : mean
		int length = points.length;
		// Rounds up on a positive remainder: sum 37 over 3 gives 12 + 1 = 13. A negative sum
		// leaves a remainder that is not positive, so it is truncated toward zero.
		values[2] = values[2] / length + (values[2] % length > 0 ? 1 : 0);
		return values;
	}
	
	public static String getTextForTwoNumber(int num) {
		// Pads 0 to 9 with a leading zero; 10 and above are returned unchanged.
		return num < 10 ? "0" + num : "" + num;
	}
	
	public static int getFahr(String temp) {
		int result;
		try {
			// Tries integer Celsius first and falls back to a decimal: "20" gives 68 and "-2.5"
			// gives round(27.5) = 28. Non-numeric text throws from the fallback.
			result = Math.round(Integer.parseInt(temp) * 1.8f + 32);
		} catch (NumberFormatException e) {
			result = Math.round(Float.parseFloat(temp) * 1.8f + 32);
		}
		return result;
	}
}
