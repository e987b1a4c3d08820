package com.garbero.android.session;

import java.io.File;
import java.io.FilenameFilter;

/** filter for leaving out every non-crashing (i.e. normal)
 * session directory; only crashed sessions are accepted
 */
class SessionsWithCrashFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		File sessionDir = new File(dir,filename);
		String[] crashFiles = sessionDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File sessionDirectory, String name) {
				return name.equals(Storage.CRASH_FILE);
			}
		});
		// Only a directory that holds the has_crash marker file is accepted.
		if (crashFiles != null && crashFiles.length>0) {
			// has crash file; it's crashed!
			return true;
		}
		// don't accept it
		return false;
	}
}
