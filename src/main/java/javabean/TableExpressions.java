package javabean;

/**
 * One table of a join path: the MVEL expression that gives a record's id, and the table's name.
 */
public class TableExpressions {

	private String key;
	private String table;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}
}
