package dalraTix.join;

import java.io.IOException;
import java.util.Map;

import javabean.TableExpressions;

import mvel.MVELservice;

/**
 * Files one row's tables into the nested join map, data[table0][id0][table1][id1]..., along
 * each join path.
 */
public enum OrganiseJoinData {
	INSTANCE;

	/**
	 * tables holds the row's columns by table. Each row of joinPaths is one join path; each table's
	 * key expression, evaluated on that table's columns, gives the record's id. A path stops at a
	 * table that the row doesn't hold, or whose key expression yields nothing.
	 */
	public Map OrganisesFind(Map<String, Map<String, Object>> tables, Map data, TableExpressions[][] joinPaths) throws IOException {
		for (TableExpressions[] path : joinPaths) {
			String[] ids = new String[path.length];
			for (int s = 0; s < path.length; s++) {
				Map<String, Object> columns = tables.get(path[s].getTable());
				if (columns == null) {
					break;
				}
				ids[s] = MVELservice.execute(columns, path[s].getKey());
				if (ids[s] == null) {
					break;
				}
				CopyOfFindandInsert.INSTANCE.execute(data, columns, ids[s], path[s].getTable(), path, ids);
			}
		}
		return data;
	}

	/**
	 * The row's top-level id: the first join path's first key expression on its table, or null
	 * when the row doesn't hold that table.
	 */
	public String topId(Map<String, Map<String, Object>> tables, TableExpressions[][] joinPaths) {
		Map<String, Object> columns = tables.get(joinPaths[0][0].getTable());
		return columns == null ? null : MVELservice.execute(columns, joinPaths[0][0].getKey());
	}
}
