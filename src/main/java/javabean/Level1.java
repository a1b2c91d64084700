package javabean;

import java.util.Map;

/**
 * The first grouping level: records under their level 1 ids.
 */
public class Level1 {

	private Map<String, Record> level1;

	public Map<String, Record> getLevel() {
		return level1;
	}

	public void setLevel1(Map<String, Record> level1) {
		this.level1 = level1;
	}
}
