package utils;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small helpers of the loader: files, column aliases, JSON checks and XML to CSV.
 */
public enum utils_2 {
	INSTANCE;

	public String readFile(String path, Charset cs) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), cs);
	}

	/**
	 * For each match of regex1 in text, regex2 is matched in regex1's group 1 and that match's
	 * group 1 is the alias. Each alias is filed under itself and under its upper-case form, the
	 * names a source database may give it back as.
	 */
	public Map<String, String> matchingStrings(String text, String regex1, String regex2) {
		Map<String, String> aliases = new HashMap<String, String>();
		Pattern inner = Pattern.compile(regex2);
		Matcher outer = Pattern.compile(regex1).matcher(text);
		while (outer.find()) {
			Matcher m = inner.matcher(outer.group(1));
			if (m.find()) {
				String alias = m.group(1);
				aliases.put(alias, alias);
				aliases.put(alias.toUpperCase(), alias);
			}
		}
		return aliases;
	}

	public boolean isJSONValid(String text) {
		try {
			new JSONObject(text);
		} catch (JSONException notObject) {
			try {
				new JSONArray(text);
			} catch (JSONException notArray) {
				return false;
			}
		}
		return true;
	}

	/** The columns of the last header written; later calls lay their rows out by them. */
	private static volatile List<String> headerColumns;

	/**
	 * The CSV form of an XML fragment (a leading XML declaration is taken off): the elements with
	 * child elements at nesting level startingNestingLevel (1 = the top-level elements) are the
	 * rows, their child elements the columns. When addheader is true the first line holds the
	 * column names; otherwise the rows follow the last header's columns, with an empty cell where
	 * this fragment has no value.
	 */
	public static String converttoString(InputStream xml, int startingNestingLevel, boolean addheader) throws Exception {
		String fragment = new String(xml.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<root>" + fragment + "</root>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();

		List<Element> rows = new ArrayList<Element>();
		rows.add(root);
		for (int level = 0; level < startingNestingLevel; level++) {
			List<Element> next = new ArrayList<Element>();
			for (Element row : rows) {
				next.addAll(childElements(row));
			}
			rows = next;
		}
		rows.removeIf(row -> childElements(row).isEmpty());

		List<String> columns = new ArrayList<String>();
		List<Map<String, String>> values = new ArrayList<Map<String, String>>();
		for (Element row : rows) {
			Map<String, String> rowValues = new LinkedHashMap<String, String>();
			for (Element column : childElements(row)) {
				if (!columns.contains(column.getTagName())) {
					columns.add(column.getTagName());
				}
				rowValues.put(column.getTagName(), column.getTextContent());
			}
			values.add(rowValues);
		}

		StringWriter sw = new StringWriter();
		CSVWriter writer = new CSVWriter(sw);
		if (addheader) {
			writer.writeNext(columns.toArray(new String[0]));
			headerColumns = columns;
		} else if (headerColumns != null) {
			columns = headerColumns;
		}
		for (Map<String, String> rowValues : values) {
			String[] line = new String[columns.size()];
			for (int c = 0; c < line.length; c++) {
				line[c] = rowValues.get(columns.get(c));
			}
			writer.writeNext(line);
		}
		writer.close();
		return sw.toString();
	}

	private static List<Element> childElements(Element parent) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int n = 0; n < nodes.getLength(); n++) {
			if (nodes.item(n).getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) nodes.item(n));
			}
		}
		return children;
	}
}
