/*
 * Small static helpers that read attribute values from a context's theme, recycling the TypedArray
 * they use, and mix colours for disabled controls.
 */
package com.velneto.chebbilal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour that the theme gives attr, whether it names a colour or a colour resource; 0
	 * when the theme does not set it.
	 */
	static int getThemeColor(Context context, int attr) {
		return getColorAttr(context, attr);
	}

	/**
	 * The colour of attr, also where the theme gives it a colour state list (its default colour).
	 */
	static int getColorAttr(Context context, int attr) {
		// Only one attribute is asked for, so its value is at index 0 of the array.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, 0);
		} finally {
			// The array is recycled in finally so it is also released when getColor throws.
			a.recycle();
		}
	}

	/**
	 * The resource that the theme names for attr, 0 when none.
	 */
	static int getResourceIdAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are not followed (false), so an attribute that holds a direct value rather
		// than a resource reference gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
				? value.data : 0;
	}

	static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * The theme's primary text colour.
	 */
	static int getTextColor(Context context) {
		return getColorAttr(context, android.R.attr.textColorPrimary);
	}

	/**
	 * color at the opacity of the theme's secondary text, for controls that are off.
	 */
	static int getSecondaryColor(Context context, int color) {
		int secondary = getColorAttr(context, android.R.attr.textColorSecondary);
		// The alphas multiply: a secondary text alpha of 138 and an opaque colour give 138 * 255 /
		// 255 = 138, while a colour already at alpha 128 gives 138 * 128 / 255 = 69.
		return Color.argb(Color.alpha(secondary) * Color.alpha(color) / 255, Color.red(color), Color.green(color), Color.blue(color));
	}
}
