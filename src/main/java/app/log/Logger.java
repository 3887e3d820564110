/*
 * Prints one line per call, tag and message joined by a colon.
 */
package app.log;

/** Writes tagged log lines to standard output. */
public class Logger {

	public static void log( String tag, String message) {
		System.out.println( tag + ":" + message);
	}
}
