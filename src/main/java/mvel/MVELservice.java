package mvel;

import java.util.Map;

import org.mvel2.MVEL;

/**
 * Evaluates MVEL expressions over a row's columns.
 */
public class MVELservice {

	/**
	 * Evaluates expression with the map's entries as its variables. Returns the result as a String,
	 * or null where the expression yields nothing.
	 */
	public static String execute(Map variables, String expression) {
		Object result = MVEL.eval(expression, variables);
		return result == null ? null : result.toString();
	}
}
