package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dbservice.Dbservice;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.junit.Test;

import support.Fixtures;

/**
 * The examples' rendering: the grouped tariff map of Dbservice.query(sql, e1, e2) through the
 * shipped velocity.properties and template.
 */
public class TemplateTest {

	@Test
	public void tariffGroupsListEachRowWithItsColumns() throws Exception {
		Fixtures.execute("drop table if exists tariff", "create table tariff (`Key` varchar(30), current_or_legacy varchar(10), SEGMENT varchar(10), css_code varchar(20))",
				"insert into tariff values ('rac_sep11_a', 'CURRENT', 'PAYM', 'ORL'), ('rac_sep11_b', 'CURRENT', 'PAYM', 'IPHONESIM'),"
						+ " ('pan_sep11_c', 'LEGACY', 'PAYM', 'IBUNDLE_LOY'), ('default_x', 'CURRENT', 'PAYM', 'WEB')");
		Map groups = new Dbservice(Fixtures.connect()).query("select * from tariff", "if(Key contains \"sep11\")return Key;",
				"if(Key contains \"rac\")return \"RACCOON\"; else if(Key contains \"pan\")return \"PANTHER\";");

		Velocity.init("src/main/resources/velocity.properties");
		VelocityContext context = new VelocityContext();
		context.put("animals", groups);
		StringWriter out = new StringWriter();
		Velocity.getTemplate("NewTariffGroup5vm.xml").merge(context, out);

		String xml = out.toString();
		assertEquals(2, xml.split("<TariffGroup ").length - 1);
		int raccoon = xml.indexOf("<TariffGroup name=\"RACCOON\">");
		int panther = xml.indexOf("<TariffGroup name=\"PANTHER\">");
		assertTrue(xml, raccoon >= 0 && panther >= 0);
		String raccoons = xml.substring(raccoon, panther > raccoon ? panther : xml.length());
		assertTrue(xml, raccoons.contains("<Tariff Key=\"rac_sep11_b\">") && raccoons.contains("<css_code>IPHONESIM</css_code>"));
		assertTrue(xml, xml.contains("<Tariff Key=\"pan_sep11_c\">") && !xml.contains("default_x"));
	}
}
