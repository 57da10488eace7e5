// Stand-in for Google Analytics' logger: it keeps the level that it is given.
package com.google.android.gms.analytics;

public class Logger {
	public static class LogLevel {
		public static final int VERBOSE = 0;
	}

	int level = LogLevel.VERBOSE;

	/**
	 * The level is only stored in this stub and filters nothing, unlike the library, whose log
	 * level limits its own log output.
	 */
	public void setLogLevel(int level) {
		this.level = level;
	}
}
