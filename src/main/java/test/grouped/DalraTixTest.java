/*
 * Passes a row's columns, the accumulated map and the grouping expressions to
 * FindandInsertGroup.INSTANCE.execute and returns the map it gives back.
 */
package test.grouped;

import java.io.IOException;
import java.util.Map;

/**
 * Folds DbserviceTest's rows into its result through FindandInsertGroup.
 */
public class DalraTixTest {

	public static Map handledatamveltest(Map maindata, Map attributes, String[] expressions) throws IOException {
		return FindandInsertGroup.INSTANCE.execute(maindata, attributes, expressions);
	}

	/**
	 * Takes attributes before data, the reverse of the first method, and packs the three
	 * expressions into the array execute expects, in the order given.
	 */
	public static Map handledatamveltest2(Map attributes, Map data, String expression1, String expression2, String expression3) throws IOException {
		return FindandInsertGroup.INSTANCE.execute(data, attributes, new String[] { expression1, expression2, expression3 });
	}
}
