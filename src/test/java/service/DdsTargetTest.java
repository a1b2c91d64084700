package service;

import static org.junit.Assert.assertEquals;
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
			Fixtures.emptyTargetTable(session, "product_holdings");
		}
	}

	/**
	 * Ddsloader's call for -targetkeys ProductID -setdatasources "top_ eq whole;Holdings eq holdings" -setobjectmapping "Holdings eq holding",
	 * with -dbfetchsize 100 or the one given.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> datasources = new HashMap<String, String>();
		datasources.put("whole", "top_");
		datasources.put("holdings", "Holdings");
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("holding", "Holdings");
		new Dbservice(Fixtures.URL, Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD).populateDDS(Fixtures.PRODUCTS_SQL, Fixtures.productPath(), "127.0.0.1",
				null, null, "data.product_holdings", Cluster.builder().addContactPoints("127.0.0.1").build(), new String[] { "ProductID" }, args.length > 0 ? Integer.parseInt(args[0]) : 100, 2,
				datasources, aliases, new HashMap<String, String>(), new HashMap<String, String>(), null);
	}

	@Test
	public void everyRowOfALargeBatchIsInTheTableWhenIngestReturns() throws Exception {
		Map<String, Map<String, String>> products = new HashMap<String, Map<String, String>>();
		for (int i = 0; i < 20000; i++) {
			products.put("B" + i, Map.of("ProductID", "B" + i));
		}
		DdsBulkLoader.processDDS(Map.of("product", products), "127.0.0.1", null, null, "data.bulk_rows", cluster, new String[] { "ProductID" }, 2,
				Map.of("whole", "top_"), null, null, null, false);
		try (Session session = cluster.connect()) {
			assertEquals(20000, session.execute("SELECT count(*) FROM data.bulk_rows").one().getLong(0));
		}
	}

	@Test
	public void aRecordWhoseRowsSpanTwoBatchesIsLoadedWhole() throws Exception {
		Fixtures.runJava(List.of(), "service.DdsTargetTest", "1");
		try (Session session = cluster.connect()) {
			Row p1 = session.execute("SELECT * FROM data.product_holdings WHERE ProductID = 'P1'").one();
			assertEquals("top_", p1.getString("ds_"));
			assertEquals(2, JSONObject.fromObject(p1.getString("data_")).getJSONArray("Holdings").size());
		}
	}

	@Test
	public void joinedProductsAreLoadedOneRowEach() throws Exception {
		Fixtures.runJava(List.of(), "service.DdsTargetTest");
		Map<String, Row> rows = new HashMap<String, Row>();
		try (Session session = cluster.connect()) {
			for (Row row : session.execute("SELECT * FROM data.product_holdings")) {
				rows.put(row.getString("productid"), row);
			}
		}
		assertEquals(2, rows.size());
		Row whole = rows.get("P1").getString("ds_").equals("top_") ? rows.get("P1") : rows.get("P2");
		Row holdings = whole == rows.get("P1") ? rows.get("P2") : rows.get("P1");
		assertEquals("Holdings", holdings.getString("ds_"));
		JSONObject product = JSONObject.fromObject(whole.getString("data_"));
		assertEquals(product.getString("ProductID"), whole.getString("productid"));
		assertEquals(product.getString("ProductID").equals("P1") ? 2 : 1, product.getJSONArray("Holdings").size());
		JSONArray held = JSONArray.fromObject(holdings.getString("data_"));
		assertEquals(holdings.getString("productid").equals("P1") ? 2 : 1, held.size());
		assertTrue(held.getJSONObject(0).has("Amount"));
	}
}
