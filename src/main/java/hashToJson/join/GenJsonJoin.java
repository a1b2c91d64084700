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
		return tables(data, setaliasesMap, setkeyvaluepairsMap);
	}

	private JSONObject tables(Map<String, Map<String, Map>> data, Map setaliasesMap, Map setkeyvaluepairsMap) {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Map<String, Map>> table : data.entrySet()) {
			JSONArray records = new JSONArray();
			for (Map<String, Object> record : table.getValue().values()) {
				JSONObject jsonRecord = new JSONObject();
				for (Map.Entry<String, Object> member : record.entrySet()) {
					if (member.getValue() instanceof Map) {
						jsonRecord.putAll(tables(Map.of(member.getKey(), (Map) member.getValue()), setaliasesMap, null));
					} else {
						jsonRecord.put(member.getKey(), member.getValue());
					}
				}
				if (setkeyvaluepairsMap != null) {
					jsonRecord.putAll(setkeyvaluepairsMap);
				}
				records.add(jsonRecord);
			}
			Object alias = setaliasesMap == null ? null : setaliasesMap.get(table.getKey());
			json.put(alias == null ? table.getKey() : alias, records);
		}
		return json;
	}
}
