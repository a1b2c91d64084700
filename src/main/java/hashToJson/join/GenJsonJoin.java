package hashToJson.join;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The JSON form of the nested join map: each table is a member holding an array of its records,
 * a record holds its columns and its child tables.
 */
public enum GenJsonJoin {
	INSTANCE;

	/**
	 * Tables are named by their alias where setaliasesMap (table to alias) has one. Every top-level
	 * record also gets each entry of setkeyvaluepairsMap (key to value). Either map may be null.
	 */
	public JSONObject executeJSON(Map data, Map setaliasesMap, Map setkeyvaluepairsMap) {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Map<String, Map>> table : ((Map<String, Map<String, Map>>) data).entrySet()) {
			json.put(name(table.getKey(), setaliasesMap), records(table.getValue(), setaliasesMap, setkeyvaluepairsMap));
		}
		return json;
	}

	/** A table's records, without their ids; a member that is a map is a child table. */
	private JSONArray records(Map<String, Map> table, Map setaliasesMap, Map setkeyvaluepairsMap) {
		JSONArray records = new JSONArray();
		for (Map<String, Object> record : table.values()) {
			JSONObject jsonRecord = new JSONObject();
			for (Map.Entry<String, Object> member : record.entrySet()) {
				if (member.getValue() instanceof Map) {
					jsonRecord.put(name(member.getKey(), setaliasesMap), records((Map) member.getValue(), setaliasesMap, null));
				} else {
					jsonRecord.put(member.getKey(), member.getValue());
				}
			}
			if (setkeyvaluepairsMap != null) {
				jsonRecord.putAll(setkeyvaluepairsMap);
			}
			records.add(jsonRecord);
		}
		return records;
	}

	private Object name(String table, Map setaliasesMap) {
		Object alias = setaliasesMap == null ? null : setaliasesMap.get(table);
		return alias == null ? table : alias;
	}
}
