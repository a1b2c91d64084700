package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class Utils2Test {

	static final String RECORDS = "<SAMP><userid>u1</userid><age>30</age></SAMP><SAMP><userid>u2</userid><age>41</age></SAMP>";

	@Test
	public void matchingStringsTakesEachDotAliasToItself() {
		String query = "SELECT userid as userid_dot_SAMP_, age as age_dot_SAMP_, EventId as EventId_dot_SAMP_, channel as channel_dot_SAMP_,"
				+ " breuserid as breuserid_dot_SAMP_, brecontext as brecontext_dot_SAMP_ FROM GetNextBestContent";
		Map<String, String> aliases = utils_2.INSTANCE.matchingStrings(query, " (.*?)_dot_", ".* \\s*(.*)");
		assertEquals(Set.of("userid", "age", "EventId", "channel", "breuserid", "brecontext"), Set.copyOf(aliases.values()));
		assertEquals("EventId", aliases.get("EventId"));
		assertEquals("EventId", aliases.get("EVENTID"));
	}

	@Test
	public void converttoStringWritesRowsOfTheGivenLevelUnderTheFirstHeader() throws Exception {
		assertEquals("\"SAMP\"\n\"u241\"\n", csv("<users>" + RECORDS + "</users>", 1, true));
		assertEquals("\"userid\",\"age\"\n\"u1\",\"30\"\n\"u2\",\"41\"\n", csv(RECORDS, 1, true));
		assertEquals("\"u1\",\"30\"\n\"u2\",\"41\"\n", csv("<users>" + RECORDS + "</users>", 2, false));
		assertEquals("\"u3\",\n\"u4\",\"52\"\n", csv("<SAMP><userid>u3</userid></SAMP><SAMP><age>52</age><userid>u4</userid></SAMP>", 1, false));
		assertEquals("\"userid\",\"age\"\n\"u1\",\"30\"\n\"u2\",\"41\"\n",
				csv("<?xml version=\"1.0\" encoding=\"UTF-8\"?><users><count>2</count>" + RECORDS + "</users>", 2, true));
	}

	@Test
	public void isJSONValidOnJsonAndXml() {
		assertTrue(utils_2.INSTANCE.isJSONValid("{\"a\":1}"));
		assertTrue(utils_2.INSTANCE.isJSONValid("[1,2]"));
		assertFalse(utils_2.INSTANCE.isJSONValid(RECORDS));
	}

	static String csv(String xml, int level, boolean header) throws Exception {
		return utils_2.converttoString(new ByteArrayInputStream(xml.getBytes()), level, header);
	}
}
