/*
 * Runs utils_2.INSTANCE.matchingStrings over a sample SELECT using two regular expressions and
 * logs the returned map at debug level; the logger is named after utils_2.
 */
package utils;

import java.util.Map;

import org.apache.log4j.Logger;

public class Test {

	private static Logger theLogger = Logger.getLogger(utils_2.class.getName());

	public static void main(String[] args) {
		
		String inputstr = "SELECT userid as userid_dot_SAMP_, age as age_dot_SAMP_, EventId as EventId_dot_SAMP_, channel as channel_dot_SAMP_, breuserid as breuserid_dot_SAMP_, brecontext as brecontext_dot_SAMP_ FROM GetNextBestContent";

		// Lazily captures the text between a space and the next "_dot_", e.g. "userid" from "
		// userid_dot_".
		String searchexpr2 = " (.*?)_dot_";
		String searchexpr3 = ".* \\s*(.*)";

		Map result = utils_2.INSTANCE.matchingStrings(inputstr, searchexpr2, searchexpr3);
		theLogger.debug("Results: " + result);

	}

}
