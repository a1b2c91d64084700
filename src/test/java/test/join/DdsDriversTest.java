package test.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import dbservice.Dbservice;

import java.util.List;
import java.util.Map;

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

	/** Dbservice.processDDS as Test4 calls it, in the mode testjson. */
	public static void main(String[] args) throws Exception {
		new Dbservice(Fixtures.URL, Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD).processDDS(Fixtures.PRODUCTS_SQL.replace("_dot_product_", "").replace("_dot_holding_", ""),
				Fixtures.productPath(), "127.0.0.1", null, null, "data.driver_rows",
				Cluster.builder().addContactPoints("127.0.0.1").build(), new String[] { "ProductID" }, 100, 2, Map.of("whole", "top_"), null, null, "testjson");
	}

	@Test
	public void processDdsLogsTheJoinedJsonInTestjsonMode() throws Exception {
		String output = Fixtures.runJava(List.of(), "test.join.DdsDriversTest");
		assertTrue(output, output.contains("Mode jsonString: {\"product\":["));
		assertLoaded();
	}

	@Test
	public void test4LoadsEachWholeProduct() throws Exception {
		Fixtures.runJava(List.of(), "test.join.Test4", ARGS);
		assertLoaded();
	}

	@Test
	public void test5LoadsEachProductWithItsHoldingsAndItsRatings() throws Exception {
		Fixtures.execute("drop table if exists rating", "create table rating (rating_id varchar(10) primary key, product_id varchar(10), grade varchar(5))",
				"insert into rating values ('R1', 'P1', 'A'), ('R2', 'P1', 'B'), ('R3', 'P2', 'C')");
		try {
			String query = "select p.product_id as ProductID, p.product_type as ProductType, h.holding_id as HoldingID, h.amount as Amount,"
					+ " r.rating_id as RatingID, r.grade as Grade from product p join holding h on h.product_id = p.product_id"
					+ " join rating r on r.product_id = p.product_id order by p.product_id, h.holding_id, r.rating_id";
			Fixtures.runJava(List.of(), "test.join.Test5", ARGS.replaceFirst("sourcequery=[^&]*", "sourcequery=" + query)
					+ "&tablekey[1][0]=return ProductID;product&tablekey[1][1]=return RatingID;rating");
			JSONObject product = assertLoaded();
			assertEquals(2, product.getJSONArray("rating").size());
			assertFalse(product.toString(), product.getJSONArray("holding").toString().contains("rating"));
		} finally {
			Fixtures.execute("drop table rating");
		}
	}

	/** Checks the two rows and P1's two holdings, and returns P1's record. */
	static JSONObject assertLoaded() {
		try (Session session = cluster.connect()) {
			List<com.datastax.driver.core.Row> rows = session.execute("SELECT * FROM data.driver_rows WHERE ProductID = 'P1'").all();
			assertEquals(1, rows.size());
			assertEquals("top_", rows.get(0).getString("ds_"));
			JSONObject product = JSONObject.fromObject(rows.get(0).getString("data_"));
			assertEquals(2, product.getJSONArray("holding").size());
			assertTrue(product.toString(), product.getJSONArray("holding").toString().contains("\"Amount\":\"250\""));
			assertEquals(2, session.execute("SELECT count(*) FROM data.driver_rows").one().getLong(0));
			return product;
		}
	}
}
