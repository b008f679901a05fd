package com.fennerix.updater;

public class ProductVersionLock {

	/**
	 * Checks for any version lock
	 * 
	 * @param lockedToVersion  may be null
	 * @param availableVersion may be null
	 * 
	 * @return null when update is allowed, otherwise a string containing the
	 *         reason an update is not allowed
	 */
	public static String canUpdate(String lockedToVersion, SemVersion availableVersion) {
		if (lockedToVersion == null || availableVersion == null)
			return null;

		// A lock value that SemVersion cannot parse is ignored, so the update is allowed rather
		// than blocked.
		try {
			SemVersion v = new SemVersion(lockedToVersion);
			if (availableVersion.compareTo(v) > 0) {
				return "Available update '" + availableVersion + "' not allowed due to version lock: " + v;
			}
		} catch (Exception e) {
			// pass
		}
		return null;
	}

}
