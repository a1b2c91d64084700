package javabean;

import java.util.Map;

/**
 * One row: its column names and values.
 */
public class Row {

	private Map<String, String> attribute;

	public Map<String, String> getAttribute() {
		return attribute;
	}

	public void setAttribute(Map<String, String> attribute) {
		this.attribute = attribute;
	}
}
