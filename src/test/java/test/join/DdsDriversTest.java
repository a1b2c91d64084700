package test.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import java.util.List;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Fixtures;

/**
 * Test4 (processDDS) and Test5 (populateDDS), the argument-driven drivers of the DDS load, run as
 * a developer runs them.
 */
public class DdsDriversTest {

	static final String ARGS = "sourcequery=" + Fixtures.PRODUCTS_SQL.replace("_dot_product_", "").replace("_dot_holding_", "") + "&sourcedburl=" + Fixtures.URL
			+ "&sourcedriver=" + Fixtures.DRIVER + "&sourceusername=" + Fixtures.USER + "&sourceuserpassword=" + Fixtures.PASSWORD
			+ "&targetkeys=ProductID&targeturl=127.0.0.1&targetdbtable=data.driver_rows&dbfetchsize=100&bulkloaderthreads=2"
			+ "&tablekey[0][0]=return ProductID;product&tablekey[0][1]=return HoldingID;holding";
	static Cluster cluster;

	@BeforeClass
	public static void source() throws Exception {
		Fixtures.createProducts();
		cluster = Cluster.builder().addContactPoints("127.0.0.1").build();
	}

	@Before
	public void empty() throws Exception {
		try (Session session = cluster.connect()) {
			Fixtures.emptyTargetTable(session, "driver_rows");
		}
	}

	@AfterClass
	public static void close() {
		cluster.close();
	}

	@Test
	public void test4LoadsEachWholeProduct() throws Exception {
		Fixtures.runJava(List.of(), "test.join.Test4", ARGS);
		assertLoaded();
	}

	@Test
	public void test5LoadsEachWholeProduct() throws Exception {
		Fixtures.runJava(List.of(), "test.join.Test5", ARGS);
		assertLoaded();
	}

	static void assertLoaded() {
		try (Session session = cluster.connect()) {
			List<com.datastax.driver.core.Row> rows = session.execute("SELECT * FROM data.driver_rows WHERE ProductID = 'P1'").all();
			assertEquals(1, rows.size());
			assertEquals("top_", rows.get(0).getString("ds_"));
			JSONObject product = JSONObject.fromObject(rows.get(0).getString("data_"));
			assertEquals(2, product.getJSONArray("holding").size());
			assertTrue(product.toString(), product.getJSONArray("holding").toString().contains("\"Amount\":\"250\""));
			assertEquals(2, session.execute("SELECT count(*) FROM data.driver_rows").one().getLong(0));
		}
	}
}
