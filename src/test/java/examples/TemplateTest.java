/*
 * Runs examples.SFileout in a separate JVM inside a temporary directory, then checks the XML file
 * it writes. The tariff table it reads is rebuilt before the run and dropped afterwards, and the
 * asserts look for one TariffGroup per animal and for which Tariff keys appear under each.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import support.Fixtures;

/**
 * examples.SFileout run as the README runs it: its given query goes through the relay stand-in on
 * localhost:1521 to the database xe, and its template renders the tariff groups into its file.
 */
public class TemplateTest {

	@Test
	public void sFileoutWritesTheTariffGroupsOfItsQuery() throws Exception {
		// Five rows: three rac and two pan keys, split across CURRENT and LEGACY and across the
		// PAYM and PAYG segments.
		Fixtures.execute("drop table if exists xe.tariffmatrix4ip",
				"create table xe.tariffmatrix4ip (`Key` varchar(30), current_or_legacy varchar(10), SEGMENT varchar(10), css_code varchar(20))",
				"insert into xe.tariffmatrix4ip values ('rac_sep11_a', 'CURRENT', 'PAYM', 'ORL'), ('rac_sep11_b', 'CURRENT', 'PAYM', 'WEB'),"
						+ " ('pan_sep11_c', 'CURRENT', 'PAYM', 'TAB'), ('pan_sep11_d', 'LEGACY', 'PAYM', 'ORL'), ('rac_default', 'LEGACY', 'PAYG', 'IND')");
		try {
			File dir = Files.createTempDirectory("sfileout").toFile();
			dir.deleteOnExit();
			// The program runs with the temporary directory as its working directory, so its
			// Velocity settings file has to sit there.
			Files.copy(Path.of("src/main/resources/velocity.properties"), dir.toPath().resolve("velocity.properties")).toFile().deleteOnExit();
			Fixtures.runJavaIn(dir, List.of(), "examples.SFileout");
			File written = new File(dir, "StrategySetoutputfile.txt2.xml");
			written.deleteOnExit();
			String xml = Files.readString(written.toPath());

			// Splitting on the opening tag gives one piece more than the number of tags; for
			// example, two groups give three pieces.
			assertEquals(2, xml.split("<TariffGroup ").length - 1);
			int raccoon = xml.indexOf("<TariffGroup name=\"RACCOON\">");
			int panther = xml.indexOf("<TariffGroup name=\"PANTHER\">");
			assertTrue(xml, raccoon >= 0 && panther >= 0);
			// The RACCOON section runs up to the PANTHER tag when that tag comes later, and
			// otherwise to the end of the file.
			String raccoons = xml.substring(raccoon, panther > raccoon ? panther : xml.length());
			assertTrue(xml, raccoons.contains("<Tariff Key=\"rac_sep11_a\">") && raccoons.contains("<css_code>ORL</css_code>"));
			assertTrue(xml, raccoons.contains("<Tariff Key=\"rac_default\">"));
			// rac_sep11_b and pan_sep11_d are expected to be left out of the file altogether.
			assertTrue(xml, xml.contains("<Tariff Key=\"pan_sep11_c\">") && !xml.contains("rac_sep11_b") && !xml.contains("pan_sep11_d"));
		} finally {
			Fixtures.execute("drop table xe.tariffmatrix4ip");
		}
	}
}
