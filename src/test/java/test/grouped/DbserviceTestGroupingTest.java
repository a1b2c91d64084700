package test.grouped;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import support.Fixtures;

/**
 * DbserviceTest's grouping of rows through DalraTixTest and FindandInsertGroup.
 */
public class DbserviceTestGroupingTest {

	@Test
	public void customersGroupedByStateThenCity() throws Exception {
		Fixtures.execute("drop table if exists customer3", "create table customer3 (NAME varchar(20), STATE varchar(2), CITY varchar(20))",
				"insert into customer3 values ('Ann', 'NY', 'Albany'), ('Bob', 'NY', 'Buffalo'), ('Cy', 'CA', 'Fresno')");
		Map grouped;
		try (Connection conn = Fixtures.connect(); ResultSet rs = conn.createStatement().executeQuery("select * from customer3 order by NAME")) {
			grouped = DbserviceTest.populateData(rs, List.of("return STATE;", "return CITY;", "return NAME;"));
		}
		assertEquals(2, grouped.size());
		Map ny = (Map) grouped.get("NY");
		assertEquals("Ann", ny.get("NAME"));
		assertEquals("Bob", ((Map) ny.get("Buffalo")).get("NAME"));
		assertEquals("Cy", ((Map) grouped.get("CA")).get("NAME"));
	}
}
