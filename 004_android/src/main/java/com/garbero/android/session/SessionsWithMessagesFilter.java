package com.garbero.android.session;

import java.io.File;
import java.io.FilenameFilter;

/** filter for getting only session with user messages */
class SessionsWithMessagesFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		File sessionDir = new File(dir,filename);
		String[] msgFiles = sessionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File sessionDirectory, String name) {
				return name.startsWith(Storage.MESSAGES_PREFIX);
			}
		});
		// Plain files and unreadable directories give null and are rejected.
		if (msgFiles!=null && msgFiles.length>0) {
			// has messages file(s)
			return true;
		}
		// no messages file
		return false;
	}
}
