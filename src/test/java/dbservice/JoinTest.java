/*
 * Runs Dbservice's readers against the database and checks the nested maps they build, along with
 * the JSON and XML produced from them. The product/holding join is read once into joined, which
 * several tests share, so any test that adds rows must delete them again. Other tests build their
 * own tables or maps, call CopyOfFindandInsert.execute2 directly, or pass grouping expressions
 * instead of a join path.
 */
package dbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dalraTix.join.CopyOfFindandInsert;

import hashToJson.join.GenJsonJoin;
import hashToXml.join.GenXmlJoin;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javabean.TableExpressions;

import jsonparse.JsonParseTest2;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Fixtures;

/**
 * Dbservice's readers on MariaDB: rows joined into nested records, grouping by expressions, and
 * the JSON and XML forms of the joined map.
 */
public class JoinTest {

	/**
	 * Built once before all tests and only read afterwards, because the JSON and XML tests depend
	 * on its two products.
	 */
	static Map joined;

	@BeforeClass
	public static void source() throws Exception {
		Fixtures.createProducts();
		// The column aliases must match the names that Fixtures.productPath's key expressions
		// read.
		joined = new Dbservice(Fixtures.connect()).query("select p.product_id as ProductID, p.product_type as ProductType, h.holding_id as HoldingID,"
				+ " h.amount as Amount from product p join holding h on h.product_id = p.product_id", Fixtures.productPath());
	}

	@Test
	public void eachProductOnceWithItsHoldingsNested() {
		Map<String, Map> products = (Map) joined.get("product");
		// Only the top table of the path sits at the top level; holdings are nested inside each
		// product.
		assertEquals(1, joined.size());
		assertEquals(2, products.size());
		Map p1 = products.get("P1");
		assertEquals("SAVINGS", p1.get("ProductType"));
		assertEquals(2, ((Map) p1.get("holding")).size());
		Map h3 = (Map) ((Map) products.get("P2").get("holding")).get("H3");
		assertEquals("75", h3.get("Amount"));
	}

	@Test
	public void eachRowTakesOnlyItsOwnValuesAndAKeyThatYieldsNothingEndsThePath() throws Exception {
		// P3 has no holding, so the left join gives it null holding columns; H4 has a null amount.
		Fixtures.execute("insert into product values ('P3', null)", "insert into holding values ('H4', 'P2', null)");
		try {
			String sql = "select p.product_id as ProductID, p.product_type as ProductType, h.holding_id as HoldingID, h.amount as Amount"
					+ " from product p left join holding h on h.product_id = p.product_id order by p.product_id, h.holding_id";
			Map<String, Map> products = (Map) new Dbservice(Fixtures.connect()).query(sql, Fixtures.productPath()).get("product");
			// A null column is expected to be left out of the record rather than stored as a null
			// value.
			assertFalse(((Map) ((Map) products.get("P2").get("holding")).get("H4")).containsKey("Amount"));
			assertFalse(products.get("P3").containsKey("ProductType"));
			// The holding key yields nothing for P3's row, so that path ends before any holding
			// map is made.
			assertFalse(products.get("P3").containsKey("holding"));

			TableExpressions[][] path = Fixtures.productPath();
			// The top key yields nothing for P2 and P3, which ends their paths at once, so only P1
			// and its two holdings remain.
			path[0][0].setKey("if (ProductID == 'P1') return ProductID;");
			products = (Map) new Dbservice(Fixtures.connect()).query(sql, path).get("product");
			assertEquals(Set.of("P1"), products.keySet());
			assertEquals(2, ((Map) products.get("P1").get("holding")).size());
		} finally {
			// Removing the rows keeps the two-product counts asserted in other tests true.
			Fixtures.execute("delete from product where product_id = 'P3'", "delete from holding where holding_id = 'H4'");
		}
	}

	@Test
	public void eachInstanceKeepsItsOwnConnectionAndABadUrlFailsAtOnce() throws Exception {
		Dbservice products = new Dbservice(Fixtures.URL, Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD);
		// Opening a second instance on another URL must not change the connection that products
		// already holds.
		new Dbservice("jdbc:mysql://localhost:3306/test", Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD);
		assertEquals(2, products.getTotalnumberOfRowsFromSelectSQL("select * from product"));
		// The connection is expected to be opened in the constructor, so a missing database fails
		// there rather than on the first query.
		assertThrows(SQLException.class, () -> new Dbservice("jdbc:mysql://localhost:3306/no_such_db", Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD));
	}

	@Test
	public void execute2FilesARecordUnderTheIdPathItIsGiven() throws Exception {
		TableExpressions[] path = Fixtures.productPath()[0];
		Map holdings = new HashMap(Map.of("H1", new HashMap()));
		Map rowset = new HashMap(Map.of("P1", new HashMap(Map.of("holding", holdings))));
		// A one-table path with the id P1 files H2 beside H1 in P1's holding map.
		CopyOfFindandInsert.INSTANCE.execute2(rowset, Map.of("Amount", "5"), "H2", "holding", new TableExpressions[] { path[0] }, new String[] { "P1" });
		assertEquals(Set.of("H1", "H2"), holdings.keySet());
		// A two-table path with the ids P1 and H1 nests a new rating table inside H1 and creates
		// it on first use.
		CopyOfFindandInsert.INSTANCE.execute2(rowset, Map.of("Grade", "A"), "R1", "rating", path, new String[] { "P1", "H1" });
		assertEquals(Map.of("R1", Map.of("Grade", "A")), ((Map) holdings.get("H1")).get("rating"));
	}

	@Test
	public void expressionsGroupLevelByLevelAndSkipNulls() throws Exception {
		// Eve's PHONE is null, so her record is expected to lack that column.
		Fixtures.execute("drop table if exists customer", "create table customer (NAME varchar(20), CITY varchar(20), STATE varchar(2), PHONE varchar(20))",
				"insert into customer values ('Ann', 'Albany', 'NY', '1'), ('Bob', 'Albany', 'NY', '2'), ('Dee', 'Buffalo', 'NY', '3'), ('Cy', 'Fresno', 'CA', '4'),"
						+ " ('Eve', 'Fresno', 'CA', null)");
		try {
			// Two expressions give state then name: CA holds Cy and Eve.
			Map grouped = new Dbservice(Fixtures.connect()).query("select * from customer", List.of("return STATE;", "return NAME;"));
			assertEquals(2, grouped.size());
			Map<String, Map> ca = (Map) grouped.get("CA");
			assertEquals(2, ca.size());
			assertFalse(ca.get("Eve").containsKey("PHONE"));
			assertEquals("Fresno", ca.get("Cy").get("CITY"));

			// A third expression adds a level, so NY splits into Albany, holding Ann and Bob, and
			// Buffalo, holding Dee.
			grouped = new Dbservice(Fixtures.connect()).query("select * from customer", List.of("return STATE;", "return CITY;", "return NAME;"));
			Map<String, Map> ny = (Map) grouped.get("NY");
			assertEquals(Set.of("Albany", "Buffalo"), ny.keySet());
			assertEquals(Set.of("Ann", "Bob"), ny.get("Albany").keySet());
		} finally {
			Fixtures.execute("drop table customer");
		}
	}

	@Test
	public void jsonNamesTablesByAliasAndAddsKeyValuePairsToTopRecords() {
		// holding is renamed Holdings, and source goes only onto top-level product records because
		// records passes null for child tables.
		JSONObject json = GenJsonJoin.INSTANCE.executeJSON(joined, Map.of("holding", "Holdings"), Map.of("source", "CRM"));
		JSONArray products = json.getJSONArray("product");
		assertEquals(2, products.size());
		for (int i = 0; i < products.size(); i++) {
			JSONObject product = products.getJSONObject(i);
			assertEquals("CRM", product.getString("source"));
			JSONArray holdings = product.getJSONArray("Holdings");
			// Expects two holdings for P1 and one for P2.
			assertEquals(product.getString("ProductID").equals("P1") ? 2 : 1, holdings.size());
			assertFalse(holdings.getJSONObject(0).has("source"));
		}
	}

	@Test
	public void xmlJoinGivesTheArrayThatJsonParseReadsAndXml() {
		// executeJSON wraps the object in a one-element array, and JsonParseTest2.parse is
		// expected to return its input unchanged.
		String json = GenXmlJoin.INSTANCE.executeJSON(joined);
		assertEquals(2, JSONArray.fromObject(json).getJSONObject(0).getJSONArray("product").size());
		assertEquals(json, JsonParseTest2.parse(json));
		String xml = GenXmlJoin.INSTANCE.execute(joined);
		// XML.toString writes one product element for each array entry, so the string starts with
		// a product tag.
		assertTrue(xml, xml.startsWith("<product>") && xml.contains("<holding>") && xml.contains("<HoldingID>H3</HoldingID>"));
	}
}
