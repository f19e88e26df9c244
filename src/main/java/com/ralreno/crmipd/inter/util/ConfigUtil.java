/*
 * Loads the "xroad" resource bundle once at class initialization and returns its values by key; a
 * missing key throws MissingResourceException.
 */
package com.ralreno.crmipd.inter.util;

import java.util.ResourceBundle;

public class ConfigUtil {
	private static ResourceBundle bundle = null;

	static {
		loadConfig();
	}

	private static void loadConfig() {
		bundle = ResourceBundle.getBundle("xroad");
	}

	public static String getConfig(String key) {
		return bundle.getString(key);
	}

}
