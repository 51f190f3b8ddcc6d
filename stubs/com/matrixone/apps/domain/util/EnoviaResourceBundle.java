// Stand-in for the platform's com.matrixone.apps.domain.util.EnoviaResourceBundle: reads string resources from the classpath.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {
	/** Reads the key from the named properties bundle on the classpath, for the locale. */
	public static String getProperty(Context context, String bundleName, Locale locale, String key) {
		return ResourceBundle.getBundle(bundleName, locale).getString(key);
	}
}
