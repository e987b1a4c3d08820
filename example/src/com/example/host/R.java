package com.example.host;

/**
 * The host app's resource ids, written by hand: example/package.sh packages the resources with
 * aapt but generates no R class. EventLog.setInvertedIdMap reads the view ids from R.id.
 */
public final class R {
	public static final class id {
		public static int report_button=0x7f030000;
	}
}
