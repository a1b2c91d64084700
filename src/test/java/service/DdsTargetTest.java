/*
 * Loads joined products into a Cassandra table and checks the rows there. main makes the same
 * populateDDS call Ddsloader makes, and the tests run it in a separate JVM, optionally with a
 * fetch size. Other tests call DdsBulkLoader.processDDS directly on hand-built maps. One Cluster
 * is shared by all tests; bulk_rows is emptied once, and product_holdings before each test.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;

import dbservice.Dbservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Fixtures;

/**
 * The DDS target: rows joined from MariaDB and loaded into the Cassandra table of the shipped
 * schema, behind the licence check, as Ddsloader hands them to Dbservice.populateDDS.
 */
public class DdsTargetTest {

	/**
	 * Opened once per class; each test opens and closes its own Session on it.
	 */
	static Cluster cluster;

	@BeforeClass
	public static void schema() throws Exception {
		Fixtures.createProducts();
		cluster = Cluster.builder().addContactPoints("127.0.0.1").build();
		try (Session session = cluster.connect()) {
			Fixtures.emptyTargetTable(session, "bulk_rows");
		}
	}

	@Before
	public void empty() throws Exception {
		try (Session session = cluster.connect()) {
			// The join tests both write P1 and P2 here, so leftovers would change the count of
			// four.
			Fixtures.emptyTargetTable(session, "product_holdings");
		}
	}

	/**
	 * Ddsloader's call for -targetkeys ProductID -setdatasources "top_ eq whole;Holdings eq holdings" -setobjectmapping "Holdings eq holding",
	 * with -dbfetchsize 100 or the one given.
	 */
	public static void main(String[] args) throws Exception {
		// Maps each data source name to the ds_ value its rows are stored under: the whole record
		// as top_ and the holdings array as Holdings.
		Map<String, String> datasources = new HashMap<String, String>();
		datasources.put("whole", "top_");
		datasources.put("holdings", "Holdings");
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("holding", "Holdings");
		// args[0] sets the fetch size, 100 when absent, and 2 is the number of loader threads.
		new Dbservice(Fixtures.URL, Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD).populateDDS(Fixtures.PRODUCTS_SQL, Fixtures.productPath(), "127.0.0.1",
				null, null, "data.product_holdings", Cluster.builder().addContactPoints("127.0.0.1").build(), new String[] { "ProductID" }, args.length > 0 ? Integer.parseInt(args[0]) : 100, 2,
				datasources, aliases, new HashMap<String, String>(), new HashMap<String, String>(), null);
	}

	@Test
	public void everyRowOfALargeBatchIsInTheTableWhenIngestReturns() throws Exception {
		Map<String, Map<String, String>> products = new HashMap<String, Map<String, String>>();
		// Each row carries only its ProductID, the target key.
		for (int i = 0; i < 20000; i++) {
			products.put("B" + i, Map.of("ProductID", "B" + i));
		}
		DdsBulkLoader.processDDS(Map.of("product", products), "127.0.0.1", null, null, "data.bulk_rows", cluster, new String[] { "ProductID" }, 2,
				Map.of("whole", "top_"), null, null, null, false);
		try (Session session = cluster.connect()) {
			// The count must be complete as soon as processDDS returns, with no later writes still
			// pending.
			assertEquals(20000, session.execute("SELECT count(*) FROM data.bulk_rows").one().getLong(0));
		}
	}

	@Test
	public void aRecordWhoseRowsSpanTwoBatchesIsLoadedWhole() throws Exception {
		// A fetch size of 1 puts P1's two joined rows in separate fetches, yet its stored record
		// must still hold both holdings.
		Fixtures.runJava(List.of(), "service.DdsTargetTest", "1");
		try (Session session = cluster.connect()) {
			Row p1 = session.execute("SELECT * FROM data.product_holdings WHERE ProductID = 'P1' AND ds_ = 'top_'").one();
			assertEquals(2, JSONObject.fromObject(p1.getString("data_")).getJSONArray("Holdings").size());
		}
	}

	@Test
	public void aRowTheServerRefusesFailsTheLoad() {
		// The record has no ProductID, the target key column, and the resulting failure is
		// expected as a RuntimeException.
		assertThrows(RuntimeException.class, () -> DdsBulkLoader.processDDS(Map.of("product", Map.of("B1", Map.of("ProductType", "LOAN"))), "127.0.0.1", null, null,
				"data.bulk_rows", cluster, new String[] { "ProductID" }, 2, Map.of("whole", "top_"), null, null, null, false));
	}

	@Test
	public void eachJoinedProductIsLoadedOnceForEachDataSource() throws Exception {
		Fixtures.runJava(List.of(), "service.DdsTargetTest");
		try (Session session = cluster.connect()) {
			// Two products times two data sources gives four rows.
			assertEquals(4, session.execute("SELECT count(*) FROM data.product_holdings").one().getLong(0));
			for (String id : List.of("P1", "P2")) {
				JSONObject product = JSONObject.fromObject(session.execute("SELECT data_ FROM data.product_holdings WHERE ProductID = ? AND ds_ = 'top_'", id).one().getString(0));
				assertEquals(id, product.getString("ProductID"));
				JSONArray held = JSONArray.fromObject(session.execute("SELECT data_ FROM data.product_holdings WHERE ProductID = ? AND ds_ = 'Holdings'", id).one().getString(0));
				// The Holdings row must equal the array nested in the top_ record.
				assertEquals(product.getJSONArray("Holdings"), held);
				assertEquals(id.equals("P1") ? 2 : 1, held.size());
				assertTrue(held.getJSONObject(0).has("Amount"));
			}
		}
	}
}
