/*
 * Looks up message text in a resource bundle that is loaded once, when the class initializes, and
 * falls back to the key itself for missing entries.
 */
package com.ibm.isclite.indus.deployruntime.servlet;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up messages in the servlet message bundle.
 */

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.isclite.indus.deployruntime.servlet.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Because key is a String, this joins text rather than adding char codes, so a missing
			// key "x" yields "!x!".
			return '!' + key + '!';
		}
	}
}
