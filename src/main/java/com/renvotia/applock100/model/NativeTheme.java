/*
 * Plain holder for a status, a message and a list of its own nested Themes records, with no
 * serialization annotations.
 */
package com.renvotia.applock100.model;

import java.util.List;

public class NativeTheme {

	public int status;

	public String message;

	public List<Themes> listThemes;

	public static class Themes {

		public String id;

		public String name;

		public String packagename;

		public String themeImage;

		public String playstore;

		public boolean isNative;
	}
}
