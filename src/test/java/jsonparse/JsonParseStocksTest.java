/*
 * Captures standard output while JsonParseTest.parse or JsonParseTest2.parse runs, checks that
 * each returns its input, and then looks for the StockId lines it printed.
 */
package jsonparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.UnaryOperator;

import org.junit.Test;

/**
 * The two StockId readers on the JSON shapes their comments name: each prints the StockIds it
 * finds and returns its input.
 */
public class JsonParseStocksTest {

	/**
	 * Swaps System.out for a buffer and restores it in finally, so a failed assertion cannot leave
	 * later output captured.
	 */
	static String printed(UnaryOperator<String> parse, String json) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			assertEquals(json, parse.apply(json));
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void parseReadsTheStockIdOfEachStocksObject() {
		String out = printed(JsonParseTest::parse, "[{\"STOCKS\":{\"StockId\":\"S1\"}},{\"STOCKS\":{\"StockId\":\"S2\"}}]");
		assertTrue(out, out.contains("The 0 element of the StockId: S1") && out.contains("The 1 element of the StockId: S2"));
		// The CustomerId line is expected to carry the last StockId read, S2.
		assertTrue(out, out.contains("The CustomerId : S2"));
	}

	@Test
	public void parse2ReadsEveryStockIdInTheFirstKeysArray() {
		String out = printed(JsonParseTest2::parse, "[{\"STOCKS\":[{\"StockId\":\"S1\"},{\"StockId\":\"S2\"}]}]");
		assertTrue(out, out.contains("The 0 element of the StockId: S1") && out.contains("The 1 element of the StockId: S2"));
	}
}
