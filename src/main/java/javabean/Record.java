package javabean;

import java.util.Map;

/**
 * A group of rows, each under its row id.
 */
public class Record {

	private Map<String, Row> row;

	public Map<String, Row> getRow() {
		return row;
	}

	public void setRow(Map<String, Row> row) {
		this.row = row;
	}
}
