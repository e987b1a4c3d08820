package com.garbero.android.session;

import java.io.File;
import java.io.FilenameFilter;

/** filter for completed sessions only */
class SessionsWithoutMessagesFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		File sessionDir = new File(dir,filename);
		String[] msgFiles = sessionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File sessionDirectory, String name) {
				return name.startsWith(Storage.MESSAGES_PREFIX);
			}
		});
		// if this session has no messages files, accept it
		return msgFiles==null || msgFiles.length==0;
	}
}
