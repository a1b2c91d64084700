/*
 * Checks the grouping jobs against a three-row CSV written once to a temporary file. Each test
 * reads the same file through Csvservice, CsvTest or OrganiseGroupData and asserts on the nested
 * maps or on the Level1, Record and Row beans. The shared ANIMAL expression maps each key to a
 * group name, so the asserted key sets trace directly back to the three rows.
 */
package csvservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javabean.Level1;
import javabean.Record;
import javabean.Row;

import org.junit.BeforeClass;
import org.junit.Test;

import dalraTix.group.OrganiseGroupData;

/**
 * The CSV grouping jobs of Csvservice and CsvTest on a small tariff file.
 */
public class CsvGroupingTest {

	/**
	 * Yields RACCOON for a Key containing rac and PANTHER for one containing pan; any other Key,
	 * including the header's own, yields nothing.
	 */
	static final String ANIMAL = "if(Key contains \"rac\")return \"RACCOON\"; else if(Key contains \"pan\")return \"PANTHER\";";
	static String file;

	@BeforeClass
	public static void writeCsv() throws Exception {
		File csv = File.createTempFile("tariff", ".csv");
		csv.deleteOnExit();
		// A header line and three rows: rac1 and pan2 in segment PAYM, and rac3 in segment PAYG.
		Files.writeString(csv.toPath(), "Key,SEGMENT,css_code\nrac1,PAYM,ORL\npan2,PAYM,WEB\nrac3,PAYG,IND\n");
		file = csv.getPath();
	}

	@Test
	public void csvserviceNestsRowsByEachExpression() throws Exception {
		// The first expression picks the outer key and the second the inner one, so PAYM holds
		// rac1 and pan2 and PAYG holds rac3.
		Map data = Csvservice.execute(file, List.of("return SEGMENT;", "return Key;"));
		assertEquals(Set.of("PAYM", "PAYG"), data.keySet());
		Map<String, Map> paym = (Map) data.get("PAYM");
		assertEquals(Set.of("rac1", "pan2"), paym.keySet());
		assertEquals("WEB", paym.get("pan2").get("css_code"));
		assertEquals(Set.of("rac3"), ((Map) data.get("PAYG")).keySet());
	}

	@Test
	public void csvserviceGroupsKeyedRows() throws Exception {
		// Rows are keyed by Key and grouped by ANIMAL, so rac1 and rac3 both land under RACCOON.
		Map<String, Map<String, Row>> groups = Csvservice.execute(file, "return Key;", ANIMAL);
		assertEquals(Set.of("RACCOON", "PANTHER"), groups.keySet());
		assertEquals(Set.of("rac1", "rac3"), groups.get("RACCOON").keySet());
		assertEquals("ORL", groups.get("RACCOON").get("rac1").getAttribute().get("css_code"));
	}

	@Test
	public void csvTestGroupsOrKeysRows() throws Exception {
		// The key expression yields nothing for pan2, so that row is expected to be dropped and no
		// PANTHER group to appear.
		Map<String, Map<String, Row>> groups = CsvTest.execute(file, "if(Key contains \"rac\")return Key;", ANIMAL);
		assertEquals(Set.of("RACCOON"), groups.keySet());
		assertEquals(Set.of("rac1", "rac3"), groups.get("RACCOON").keySet());

		// With no group expression the result is expected to be a flat map of rows by key.
		Map<String, Row> keyed = CsvTest.execute(file, "return Key;", null);
		assertEquals(Set.of("rac1", "pan2", "rac3"), keyed.keySet());
		assertEquals("PAYG", keyed.get("rac3").getAttribute().get("SEGMENT"));
	}

	@Test
	public void csvTestBuildsTwoLevelsEachWithItsOwnGroups() throws Exception {
		// The third expression gives the outer level and yields nothing for a row whose Key is the
		// literal Key. PAYM then holds RACCOON with rac1 and PANTHER with pan2, and PAYG holds
		// RACCOON with rac3 only.
		Map<String, Level1> levels = CsvTest.execute2(file, "return Key;", ANIMAL, "if(Key != \"Key\")return SEGMENT;");
		assertEquals(Set.of("PAYM", "PAYG"), levels.keySet());
		assertEquals(Set.of("RACCOON", "PANTHER"), levels.get("PAYM").getLevel().keySet());
		assertEquals(Set.of("rac1"), levels.get("PAYM").getLevel().get("RACCOON").getRow().keySet());
		assertEquals(Set.of("RACCOON"), levels.get("PAYG").getLevel().keySet());
		assertEquals(Set.of("rac3"), levels.get("PAYG").getLevel().get("RACCOON").getRow().keySet());

		// An expression naming a column the rows lack is expected to surface as an IOException.
		assertThrows(IOException.class, () -> CsvTest.execute2(file, "return Key;", ANIMAL, "return NoSuchColumn;"));
	}

	@Test
	public void aLevelKeepsEachRowFiledUnderTheSameKey() throws Exception {
		Level1 level = new Level1();
		level.setLevel1(new HashMap<String, Record>());
		for (String key : List.of("rac1", "rac3")) {
			Row row = new Row();
			row.setAttribute(Map.of("Key", key));
			// Both keys map to RACCOON, so the second call must add to that group rather than
			// replace the first row.
			OrganiseGroupData.handletariffdatamvel2(row, level, key, ANIMAL);
		}
		assertEquals(Set.of("rac1", "rac3"), level.getLevel().get("RACCOON").getRow().keySet());
	}
}
