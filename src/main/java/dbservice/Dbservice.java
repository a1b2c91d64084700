/*
 * Reads rows over a JDBC connection and reshapes them into nested maps, either returned to the
 * caller or pushed in batches to a DDS table, a Kafka topic or an HTTP endpoint through the
 * bulk-loader services. Each instance holds one Connection; its synchronized instance methods
 * prepare and run the SQL and hand the ResultSet to static readers. These readers turn each row
 * into a map from table name to column values and merge it into the result through
 * OrganiseJoinData or OrganiseGroupData. A column's table comes from driver metadata or from its
 * label: populateData, populateDataDo and populateMap read labels like _COL_dot_TABLE, while
 * popDdsData, popKafkaData and popHttpData read COL_dot_TABLE_ with _dot_ in any case. The
 * populate methods first count the rows with a wrapping count query, then stream the select with
 * the given fetch size. They flush a batch only where the top-level record changes and end with
 * one last call marked true.
 */
package dbservice;

import com.datastax.driver.core.Cluster;
import com.google.common.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javabean.TableExpressions;

import org.apache.log4j.Logger;

import dalraTix.group.OrganiseGroupData;
import dalraTix.join.OrganiseJoinData;

import service.DdsBulkLoader;
import service.HttpBulkLoader;
import service.KafkaBulkLoader;

/**
 * All instance methods go through conn and are synchronized on the instance, so one instance runs
 * one query at a time. The static readers work only on the ResultSet they are given and share no
 * state of this class apart from the logger.
 */
public class Dbservice {

	private static Logger theLogger = Logger.getLogger(Dbservice.class.getName());
	/**
	 * Each instance has its own connection, which its synchronized methods lock.
	 */
	Connection conn;
	
	public Dbservice(Connection connection){
		// Uses the given connection as it is; shutdown will close it.
		conn=connection;
	}

	public Dbservice(final String dburl) throws Exception {
		// Loading the driver class lets it register with DriverManager; unlike the other
		// constructors, a failure here is thrown to the caller rather than printed.
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		conn = DriverManager.getConnection("jdbc:mysql://"+dburl, "root", "db-password-placeholder");
	}
	
	public Dbservice(final String dburl,  final String user, final String pass) throws SQLException {
		// Driver loading errors are only printed. getConnection still runs and, with no driver
		// able to take the URL, fails with an SQLException that is rethrown below.
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		// A connection that fails is printed and thrown, so no instance is made without one.
		try {
			// Unlike the one-argument constructor, dburl here must be a full JDBC URL with its
			// jdbc: prefix.
			conn = DriverManager.getConnection(dburl, user, pass);
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Counts the rows a select would return by running it as a derived table, so select a from t
	 * becomes select count(*) from ( select a from t) xcount. Returns -1 if the query fails or
	 * yields no row; the error is printed, not thrown.
	 */
	public synchronized int getTotalnumberOfRowsFromSelectSQL(final String selectSQL) {
		PreparedStatement st = null;
		ResultSet rs = null;
		int selectSQLcountInt=-1;
		// The alias is needed because MySQL requires every derived table to be named.
		String selectSQLcount="select count(*) from ( "+selectSQL+") xcount";

        try {
        	st = conn.prepareStatement(selectSQLcount);
        	rs = st.executeQuery();
        	if (rs.next()) {
        		selectSQLcountInt = rs.getInt(1);
        	}
        	st.close();
		} catch (SQLException e) {
		      e.printStackTrace();
		}
		return selectSQLcountInt;
	}

	/**
	 * Always returns 0; failures surface as exceptions. The count and the select are two separate
	 * queries, so the count reflects the data at the moment it ran, and popDdsData uses it both
	 * for progress and to stop reading.
	 */
	public synchronized int populateDDS( final String selectSQL, final TableExpressions[][] joinPaths, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettable, final Cluster cluster, final String[] targetkeys, final int setFetchSize, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,final Map setcolumnmappingMap, final String mode) throws Exception{
			PreparedStatement st = null;
			ResultSet rs = null;
			int selectSQLcount=-1;
			// rowtoprocess is the batch threshold in popDdsData and is simply the fetch size, so
			// each batch except the last holds at least that many rows.
			int rowtoprocess=setFetchSize;
			
			// This nested call takes the same monitor again, which Java allows because its locks
			// are reentrant.
			selectSQLcount=getTotalnumberOfRowsFromSelectSQL(selectSQL);
			
			st = conn.prepareStatement(selectSQL);
			// The fetch size is a hint to the driver for how many rows to pull per round trip.
			st.setFetchSize(setFetchSize);
			rs = st.executeQuery();
			
			// popDdsData does all the writing, including its final call marked true, before the
			// statement is closed.
			popDdsData(rs,  joinPaths,  targeturl,  targetdbusername,  targetdbpassword,  targettable,  cluster,  targetkeys,  BulkLoaderthreads, rowtoprocess, setdatasourcesMap, setaliasesMap,setkeyvaluepairsMap,setcolumnmappingMap,mode,selectSQLcount);
			st.close();
			return 0;
	}
	
	/**
	 * Same sequence as populateDDS but aimed at a Kafka topic; sourcereadintervalinimillisecs is
	 * passed on so the reader pauses before each row.
	 */
	public synchronized int populateKafka( final String selectSQL, final TableExpressions[][] joinPaths, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettopic, final String[] targetkeys, final int setFetchSize, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,final Map setcolumnmappingMap,int sourcereadintervalinimillisecs, final String mode) throws Exception{
			PreparedStatement st = null;
			ResultSet rs = null;
			int selectSQLcount=0;
			int rowtoprocess=setFetchSize;

			selectSQLcount=getTotalnumberOfRowsFromSelectSQL(selectSQL);
			
			st = conn.prepareStatement(selectSQL);
			st.setFetchSize(setFetchSize);
			rs = st.executeQuery();
			
			popKafkaData(rs,  joinPaths,  targeturl,  targetdbusername,  targetdbpassword,  targettopic,  targetkeys,  BulkLoaderthreads, rowtoprocess, setdatasourcesMap, setaliasesMap,setkeyvaluepairsMap,setcolumnmappingMap,mode,selectSQLcount,sourcereadintervalinimillisecs);
			st.close();
			
			return 0;
	}
	
	/**
	 * Same sequence again for an HTTP target, with the extra step of deriving a starting nesting
	 * level from targetdataformat. matchingStringsMap must not be null whenever the first row has
	 * a non-null first column, because popHttpData calls containsValue on it there.
	 */
	public synchronized int populateHttp( final String selectSQL, final Map matchingStringsMap, final TableExpressions[][] joinPaths, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targethttpmethod, final String targetdataformat, final String targetrootelement, final String[] targetkeys, final int setFetchSize, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,final Map setcolumnmappingMap, final OutputStream restresponsefilelocFileStream, final CountingOutputStream restresponsefilelocFileCountStream, final String restresponsefileformat, final int sourcereadintervalinimillisecs,final String mode) throws Exception{
			PreparedStatement st = null;
			ResultSet rs = null;
			int selectSQLcount=0;
			int rowtoprocess=setFetchSize;

			selectSQLcount=getTotalnumberOfRowsFromSelectSQL(selectSQL);
			
			st = conn.prepareStatement(selectSQL);
			st.setFetchSize(setFetchSize);
			rs = st.executeQuery();
			
			int startingNestingLevelTemp=1;
			// Strips every non-digit, so "json2" gives "2" and "a1b2" gives "12". A null
			// targetdataformat throws NullPointerException here.
			String startingNestingLevelStr = targetdataformat.replaceAll("\\D+","");
			theLogger.debug("In startingNestingLevelStr : " + startingNestingLevelStr);

			// With no digits, as in "xml", the result is empty and the level stays 1. A digit run
			// too long for an int makes parseInt throw NumberFormatException.
			if(startingNestingLevelStr!=null && !startingNestingLevelStr.isEmpty()) {
				startingNestingLevelTemp = Integer.parseInt(startingNestingLevelStr);
			}
			// Clamps the level to at least 1, so "json0" also gives 1.
			final int startingNestingLevel= Math.max(startingNestingLevelTemp, 1);

			popHttpData(rs,  matchingStringsMap, joinPaths,  targeturl,  targetdbusername,  targetdbpassword,  targethttpmethod,  targetdataformat,  targetrootelement,  targetkeys,  BulkLoaderthreads, rowtoprocess, setdatasourcesMap, setaliasesMap,setkeyvaluepairsMap,setcolumnmappingMap,mode,selectSQLcount,restresponsefilelocFileStream,restresponsefilelocFileCountStream,restresponsefileformat,sourcereadintervalinimillisecs,startingNestingLevel);
			st.close();
			
			return 0;
	}
	
	/**
	 * Unlike populateDDS, there is no count and no batching. On the first pass populateDataDo
	 * reads from the current row to the end of the result set, so the loop body runs once and
	 * DdsBulkLoader.processDDS gets every row in one call marked true. With no rows it is never
	 * called.
	 */
	public synchronized int processDDS(final String selectSQL, final TableExpressions[][] joinPaths, final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettable, final Cluster cluster, final String[] targetkeys, final int setFetchSize, final int BulkLoaderthreads, final Map setdatasourcesMap, final Map setaliasMap, final Map setkeyvaluepairsMap, final String mode) throws Exception{
		PreparedStatement st = null;
		ResultSet rs = null;
		
		final int rowtoprocess=setFetchSize;
		st = conn.prepareStatement(selectSQL);
		st.setFetchSize(setFetchSize);
		rs = st.executeQuery();
		
		while (rs.next()) {
			theLogger.debug("In rs.next()");
			theLogger.debug("In rs rownum :"+rs.getRow());
			// The modulo is computed even when debug logging is off, so a fetch size of 0 throws
			// ArithmeticException here.
			theLogger.debug("In rs rownum mod :"+rs.getRow() % setFetchSize);
			// This consumes the rest of rs, so the loop's next rs.next() returns false.
			final Map data=populateDataDo(rs, joinPaths);

			DdsBulkLoader.processDDS(data, targeturl,  targetdbusername,  targetdbpassword,  targettable,  cluster,  targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasMap, setkeyvaluepairsMap, mode, true);
		}
		st.close();
		return 0;
	}
	
	/**
	 * Closes this instance's connection.
	 */
	public void shutdown() throws SQLException {
		conn.close();
	}
	
	/**
	 * Runs a select and passes the rows to dump; nothing is returned.
	 */
	public synchronized void query(final String expression) throws SQLException {
		PreparedStatement st = null;
		ResultSet rs = null;
        st = conn.prepareStatement(expression);
        rs = st.executeQuery();
        dump(rs);
        st.close();
	}   
	
	/**
	 * Uses a plain Statement rather than a prepared one; populateData groups the rows by the two
	 * expressions.
	 */
	public synchronized Map query(final String expression,final String expression1, final String expression2) throws SQLException, IOException {
		Statement st = null;
		ResultSet rs = null;
			
        st = conn.createStatement();
        rs = st.executeQuery(expression);
        final Map data=populateData(rs, expression1, expression2);
        st.close();
        
        return data;
	}   
	   
	/**
	 * Runs any non-query statement. A result of -1 is only logged at debug level; nothing is
	 * thrown.
	 */
	public synchronized void update(final String expression) throws SQLException {
		PreparedStatement st = null;
		st = conn.prepareStatement(expression);
		final int i = st.executeUpdate();
        if (i == -1) {
        	theLogger.debug("db error : " + expression);
        }
        st.close();
	}   
	   
	/**
	 * Advances rs to its end, fetching each column of each row by index and writing one blank
	 * debug line per row.
	 */
	public static void dump(final ResultSet rs) throws SQLException {
		final ResultSetMetaData meta   = rs.getMetaData();
		final int          					colmax = meta.getColumnCount();
		int          							i      = 0;
		Object           					o      = null;
	
		while (rs.next()) {
			for (i = 0; i < colmax; ++i) {
				o = rs.getObject(i + 1);
			}

			theLogger.debug(" ");
		}
	}
	
	/**
	 * Turns each row into a map from column label to its value as a string, then merges it into
	 * data through OrganiseGroupData.handledatamvel with the two expressions.
	 */
	public static Map populateData(final ResultSet rs, String expression1, String expression2) throws SQLException, IOException {
		int          				i      = 0;
		Object           		o      = null;
		Map<String, String>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final ResultSetMetaData meta      = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		
		Map<String, Object> data = new HashMap<String, Object>();
		
		while (rs.next()) {
				attributes           = new HashMap<String, String>();				
				for (i = 1; i <= colmax; ++i) {
					o = rs.getObject(i);
					columnName = meta.getColumnLabel(i);
					tableName = meta.getTableName(i);
					
					// A label such as _NAME_dot_customer names its own table: the split gives
					// "_NAME" and "customer", and dropping the leading underscore makes the column
					// NAME. The match is case-sensitive. A label that starts with _ but lacks
					// _dot_ throws ArrayIndexOutOfBoundsException at keyvalue[1].
					if(columnName.startsWith("_")){
						final String [] keyvalue = columnName.split("_dot_",2);
						String name = keyvalue[0].trim();
						final String value = keyvalue[1].trim();
						theLogger.debug("populateMap name("+name+") ");
						columnName = name.substring(1);
						tableName = value;
					} else if(tableName==null) {
						// With no table in the metadata, this borrows column 1's table name, or
						// column 2's when column 1 has none. It never looks past column 2, so if
						// both are null the name stays null.
						int tsearch=1;
						while(meta.getTableName(tsearch)==null) {
							tsearch++;
							if(meta.getTableName(tsearch)==null) break;
						}
						tableName = meta.getTableName(tsearch);
					}

					theLogger.debug("columnName("+columnName+") ");
					theLogger.debug("tableName("+tableName+") ");

					// Null values are skipped, so a column that is null in a row is absent from
					// the row's map rather than mapped to null.
					if(o!=null) {
						attributes.put(columnName, o.toString());
					} 
				}		
			// handledatamvel returns the merged map, which replaces data for the next row.
			data = OrganiseGroupData.handledatamvel(attributes, data, expression1, expression2);
		}
		
		return data;
	}
	
	// for JDBC
	public  Dbservice(final String dburl, final String dbdriver,final String dbuser, final String dbpassword) throws SQLException {
		// The driver class name comes from the caller, so any JDBC driver on the class path can be
		// used. Load errors are only printed, and getConnection still runs.
		try {
			Class.forName(dbdriver).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// Only the URL is logged before connecting, not the credentials.
			theLogger.debug("DriverManager.getConnection db_file_name_prefix(" + dburl + ")");
			conn = DriverManager.getConnection(dburl, dbuser, dbpassword);
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Runs the query and merges the rows into nested maps that follow joinPaths; the statement is
	 * closed only after every row is read.
	 */
	public synchronized Map query(final String expression, final TableExpressions joinPaths[][]) throws SQLException, IOException {
		PreparedStatement st = null;
		ResultSet rs = null;
			
        st = conn.prepareStatement(expression);
        rs = st.executeQuery();
        final Map data=populateData(rs,joinPaths);
        st.close();
        
        return data;
	}

	/**
	 * Splits each row into a map from table name to that table's columns, then merges it into data
	 * with OrganiseJoinData.OrganisesFind using joinPaths. Only non-null values are stored, so a
	 * table whose columns are all null in a row has no entry for that row.
	 */
	public static Map populateData(final ResultSet rs, final TableExpressions joinPaths[][]) throws SQLException, IOException {
		int          				i      = 0;
		Object           		o      = null;
		Map<String, Object>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final ResultSetMetaData meta      = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		
		final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
		Map data = new HashMap();
		while (rs.next()) {
				// The same tables object is reused for every row. Clearing it means each row
				// starts with no table maps, and new inner maps are made below.
				tables.clear();
				for (i = 1; i <= colmax; i++) {
					o = rs.getObject(i);
					if(o!=null) {
						columnName = meta.getColumnLabel(i);
						tableName = meta.getTableName(i);
						
						if(columnName.startsWith("_")){
							final String [] keyvalue = columnName.split("_dot_",2);
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							theLogger.debug("populateMap name("+name+") ");
							columnName = name.substring(1);
							tableName = value;
						} else if(tableName==null) {
							int tsearch=1;
							while(meta.getTableName(tsearch)==null) {
								tsearch++;
								if(meta.getTableName(tsearch)==null) break;
							}
							tableName = meta.getTableName(tsearch);
						}
						
						if(columnName.startsWith("_")){
							final String [] keyvalue = columnName.split("_dot_",2);
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							tableName = value;
						} else if(tableName==null) {
							int tsearch=1;
							while(meta.getTableName(tsearch)==null) {
								tsearch++;
								if(meta.getTableName(tsearch)==null) break;
							}
							tableName = meta.getTableName(tsearch);
						}

						// Columns of one table in a row collect in the same inner map; a repeated
						// label within a table keeps the last value.
						attributes = tables.get(tableName);
						if (attributes == null) attributes = new HashMap<String, Object>();
						attributes.put(columnName, o.toString());

						tables.put(tableName, attributes);
					}
				}
			// OrganisesFind returns the map that is carried on to the next row.
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
		}
		
	return data;
	}
		
	/**
	 * Streams rs into DdsBulkLoader in batches. Each row becomes a table-to-columns map, with
	 * optional renaming through setcolumnmappingMap, and is merged into data. data is sent with
	 * the flag false whenever the batch rule below fires, and once more with true at the end.
	 * Returns the map from that last batch.
	 */
	public static Map popDdsData(final ResultSet rs, final TableExpressions joinPaths[][], final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettable, final Cluster cluster, final String[] targetkeys, final int BulkLoaderthreads, final int rowtoprocess, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,final Map setcolumnmappingMap, final String mode,int selectSQLcount) throws InterruptedException, Exception {
		final ResultSetMetaData meta = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		int          				i      = 0;
		Object           		o      = null;
		Map<String, Object>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
		 Map data = new HashMap();
		
		// x counts the rows in the current batch and is reset to 1 on a flush. lastid holds the
		// previous row's top-level id, or null where it was not computed.
		int x=0;
		int getRowCount=0;
		String lastid=null;
		
		while (rs.next()) {
			 x++;
				tables.clear();
				for (i = 1; i < colmax+1; i++) {
					o = rs.getObject(i);
					if(o!=null) {
						columnName = meta.getColumnLabel(i);
						tableName = meta.getTableName(i);

						// labels of the form COLUMN_DOT_TABLE_ carry their table name
						if(columnName.endsWith("_")){
							// The split matches "_dot_" in any case and stops at the first one, so
							// "NAME_DOT_CUSTOMER_" gives column NAME and table CUSTOMER. A label
							// ending in "_" with no "_dot_" leaves one element, and keyvalue[1]
							// throws ArrayIndexOutOfBoundsException.
							final String [] keyvalue = columnName.split("(?i)_dot_",2);
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							columnName = name;
							tableName = value.substring(0, value.length()-1);
						}
						
						// A label already split above has its table; otherwise this falls back to
						// column 1 or 2, as in populateData.
						if(tableName==null) {
							int tsearch=1;
							while(meta.getTableName(tsearch)==null) {
								tsearch++;
								if(meta.getTableName(tsearch)==null) break;
							}
							tableName = meta.getTableName(tsearch);
						}
						
						attributes = tables.get(tableName);
						if (attributes == null) attributes = new HashMap<String, Object>();
						// The lookup uses the upper-cased name, so a map keyed NAME renames name,
						// Name and NAME alike. The mapped value must be a String, and it replaces
						// the name under which the value is stored.
						if(setcolumnmappingMap!=null) {
							final String tempcolumnName=(String)setcolumnmappingMap.get(columnName.toUpperCase());
							if(tempcolumnName!=null) columnName=tempcolumnName;
						}

						attributes.put(columnName, o.toString());
						tables.put(tableName, attributes);
					}
				}
			// Once at least rowtoprocess rows (callers set that to the JDBC fetch size) are
			// gathered, the batch is flushed at the first row of another top-level record, before
			// that row is filed, so no record is split between batches. x then counts that row. The
			// top-level id is only compared from the rowtoprocess-th row on, so it is only evaluated
			// there.
			final String topid = x < rowtoprocess ? null : OrganiseJoinData.INSTANCE.topId(tables, joinPaths);
			// With rowtoprocess 3 and top ids A, A, A, A, B: rows 1 and 2 compute no id, row 3
			// records A, and row 4 (x=4) matches. Row 5 (x=5, id B) flushes rows 1 to 4 before it
			// is added as the first row of the next batch. With rowtoprocess 0 the id is computed
			// on every row, and the first row already flushes an empty batch unless its id is
			// null.
			if(x>rowtoprocess && !Objects.equals(topid, lastid)) {
				DdsBulkLoader.processDDS(data, targeturl,  targetdbusername,  targetdbpassword,  targettable,  cluster,  targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, mode, false);
				x=1;
                data.clear();
			}
			// Set even when topid is null, so after a flush the comparison starts over once x
			// reaches rowtoprocess again.
			lastid = topid;
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
			
			getRowCount=rs.getRow();
			
			// Progress is the current row number over the counted total, so row 250 of 1000 gives
			// 25.00. When the count was -1 the value never reaches 100 and the loop ends only when
			// rs runs out; a count of 0 gives Infinity rather than an exception.
			final float getCompletionRatefloat=((float)getRowCount/(float)selectSQLcount)*100;
			final String getCompletionRate = String.format("%2.02f", getCompletionRatefloat);
			theLogger.debug("popDdsData selectSQLcount(" + selectSQLcount +") ");
			theLogger.debug("popDdsData rs rownum :" + getRowCount);
			theLogger.debug("popDdsData completion Percentage :" + getCompletionRate );

			// Reaching exactly the counted row ends reading without another rs.next(), so rows
			// added after the count was taken are not read.
			if(getCompletionRatefloat==100) {
				break;
			}
		}
		
		// The final call with true always runs, even when no rows came back and the batch is
		// empty.
		DdsBulkLoader.processDDS(data, targeturl,  targetdbusername,  targetdbpassword,  targettable,  cluster,  targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, mode, true);		
	// The returned map is the last batch, the one passed with true.
	return data;
	}
	
	/**
	 * Uses the same batching, stopping and progress logic as popDdsData, sends each batch to
	 * KafkaBulkLoader.processKafka, and can pause before each row is read.
	 */
	public static Map popKafkaData(final ResultSet rs, final TableExpressions joinPaths[][], final String targeturl, final String targetdbusername, final String targetdbpassword, final String targettopic, final String[] targetkeys, final int BulkLoaderthreads, final int rowtoprocess, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,final Map setcolumnmappingMap, final String mode,int selectSQLcount, int sourcereadintervalinimillisecs) throws InterruptedException, Exception {
		final ResultSetMetaData meta = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		int          				i      = 0;
		Object           		o      = null;
		Map<String, Object>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
		 Map data = new HashMap();
		
		int x=0;
		int getRowCount=0;
		String lastid=null;
		
		while (rs.next()) {
			// The pause comes after rs.next() and before the row is read, so 100 ms over 1,000
			// rows adds at least 100 seconds; zero or a negative value skips it.
			if(sourcereadintervalinimillisecs>0) {
				Thread.sleep(sourcereadintervalinimillisecs);
			}
			
			x++;
				tables.clear();
				for (i = 1; i < colmax+1; i++) {
					o = rs.getObject(i);
					if(o!=null) {
						columnName = meta.getColumnLabel(i);
						tableName = meta.getTableName(i);

						if(columnName.endsWith("_")){
							// Same split as the DDS reader: "_dot_" matches in any case, so
							// "name_DOT_customer_" is split too.
							final String [] keyvalue = columnName.split("(?i)_dot_",2);
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							columnName = name;
							tableName = value.substring(0, value.length()-1);
						}
						
						if(tableName==null) {
							int tsearch=1;
							while(meta.getTableName(tsearch)==null) {
								tsearch++;
								if(meta.getTableName(tsearch)==null) break;
							}
							tableName = meta.getTableName(tsearch);
						}
						
						attributes = tables.get(tableName);
						if (attributes == null) attributes = new HashMap<String, Object>();
						// Same upper-cased renaming as popDdsData.
						if(setcolumnmappingMap!=null) {
							final String tempcolumnName=(String)setcolumnmappingMap.get(columnName.toUpperCase());
							if(tempcolumnName!=null) columnName=tempcolumnName;
						}

						attributes.put(columnName, o.toString());
						tables.put(tableName, attributes);
					}
				}
			// Flushed as the DDS reader does, never in the middle of a top-level record.
			final String topid = x < rowtoprocess ? null : OrganiseJoinData.INSTANCE.topId(tables, joinPaths);
			if(x>rowtoprocess && !Objects.equals(topid, lastid)) {
				KafkaBulkLoader.processKafka(data, targeturl,  targetdbusername,  targetdbpassword,  targettopic,  targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, mode, false);
				x=1;
                data.clear();
			}
			lastid = topid;
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
			
			getRowCount=rs.getRow();
			
			// Same progress check and early stop as popDdsData; only the percentage is logged
			// here.
			final float getCompletionRatefloat=((float)getRowCount/(float)selectSQLcount)*100;
			final String getCompletionRate = String.format("%2.02f", getCompletionRatefloat);
			theLogger.debug("popKafkaData completion Percentage :" + getCompletionRate );

			if(getCompletionRatefloat==100) {
				break;
			}
		}
		
		// This closing call with true runs even for an empty result.
		KafkaBulkLoader.processKafka(data, targeturl,  targetdbusername,  targetdbpassword,  targettopic,  targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, mode, true);
		
		return data;
	}
	
	/**
	 * Uses the same batching, pause and progress logic as popKafkaData and sends batches to
	 * HttpBulkLoader.processHttp, along with the format, root element, count stream and
	 * startingNestingLevel from populateHttp. Before setcolumnmappingMap is applied, it can also
	 * rename labels through matchingStringsMap.
	 */
	public static Map popHttpData(final ResultSet rs, final Map matchingStringsMap, final TableExpressions joinPaths[][], final String targeturl, final String targetdbusername, final String targetdbpassword, final String targethttpmethod, final String targetdataformat, final String targetrootelement, final String[] targetkeys, final int BulkLoaderthreads, final int rowtoprocess, final Map setdatasourcesMap, final Map setaliasesMap, final Map setkeyvaluepairsMap,final Map setcolumnmappingMap, final String mode,int selectSQLcount, final OutputStream restresponsefilelocFileStream, final CountingOutputStream restresponsefilelocFileCountStream, final String restresponsefileformat,int sourcereadintervalinimillisecs,int startingNestingLevel) throws InterruptedException, Exception {
		final ResultSetMetaData meta = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		int          				i      = 0;
		Object           		o      = null;
		Map<String, Object>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
		Map data = new HashMap();
		// Turns on renaming through matchingStringsMap; it starts off and, once set, is never
		// turned off.
		Boolean toUpper = false;
		int getRowCount=rs.getRow();
		String lastid=null;
		
		int x=0;
		
		while (rs.next()) {
			 if(sourcereadintervalinimillisecs>0) {
				Thread.sleep(sourcereadintervalinimillisecs);
			 }
			 
			 x++;
				tables.clear();
				for (i = 1; i < colmax+1; i++) {
					o = rs.getObject(i);
					if(o!=null) {
						columnName = meta.getColumnLabel(i);
						tableName = meta.getTableName(i);

						if(columnName.endsWith("_")){
							final String [] keyvalue = columnName.split("(?i)_dot_",2);
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							columnName = name;
							tableName = value.substring(0, value.length()-1);
						}
						
						// Renaming through matchingStringsMap is decided once, from the label of
						// column 1 on the first row, and only when that value is non-null. Once
						// on, it applies to every later column and row; a label the map lacks
						// stays as it is.
						if(x==1 && i==1) {
							// The test is on the map's values, while the renaming below looks up
							// its keys. A map from X to NAME is switched on by a first label NAME,
							// yet it only renames labels equal to X.
							if(matchingStringsMap.containsValue(columnName)) {
								toUpper=true;
							}
						}

						if(toUpper) {
							// A renamed label still goes through setcolumnmappingMap below, keyed
							// by its new upper-cased form.
							columnName=(String)matchingStringsMap.getOrDefault(columnName, columnName);
						}
						
						if(tableName==null) {
							int tsearch=1;
							while(meta.getTableName(tsearch)==null) {
								tsearch++;
								if(meta.getTableName(tsearch)==null) break;
							}
							tableName = meta.getTableName(tsearch);
						}
						
						attributes = tables.get(tableName);
						if (attributes == null) attributes = new HashMap<String, Object>();
						
						if(setcolumnmappingMap!=null) {
							theLogger.debug("columnName.toUpperCase()("+columnName.toUpperCase()+") ");
							// The lookup uses the name after any matchingStringsMap renaming,
							// upper-cased.
							final String tempcolumnName=(String)setcolumnmappingMap.get(columnName.toUpperCase());
							theLogger.debug("tempcolumnName("+tempcolumnName+") ");
							if(tempcolumnName!=null) columnName=tempcolumnName;
						}

						attributes.put(columnName, o.toString());
						tables.put(tableName, attributes);
					}
				}
			// Flushed as the DDS reader does, never in the middle of a top-level record.
			final String topid = x < rowtoprocess ? null : OrganiseJoinData.INSTANCE.topId(tables, joinPaths);
			if(x>rowtoprocess && !Objects.equals(topid, lastid)) {
				// Each flush passes the same count stream, response format and starting nesting
				// level, with the flag false.
				HttpBulkLoader.processHttp(data, targeturl,  targetdbusername,  targetdbpassword,  targethttpmethod,  targetdataformat,  targetrootelement, targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap,restresponsefilelocFileCountStream,restresponsefileformat, startingNestingLevel, mode, false);
				x=1;
                data.clear();
			}
			lastid = topid;
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
			
			getRowCount=rs.getRow();
			
			final float getCompletionRatefloat=((float)getRowCount/(float)selectSQLcount)*100;
			final String getCompletionRate = String.format("%2.02f", getCompletionRatefloat);
			theLogger.debug("popHttpData completion Percentage :" + getCompletionRate );

			if(getCompletionRatefloat==100) {
				break;
			}
		}
		
		// This final call with true runs even for an empty result, so HttpBulkLoader always
		// receives one call marked true.
		HttpBulkLoader.processHttp(data, targeturl,  targetdbusername,  targetdbpassword,  targethttpmethod,  targetdataformat,  targetrootelement, targetkeys,  BulkLoaderthreads,setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap,restresponsefilelocFileCountStream,restresponsefileformat, startingNestingLevel, mode, true);
		
		return data;
	}

	/**
	 * Builds the per-table maps for the current row and every following row.
	 */
	public static Map populateDataDo(final ResultSet rs, final TableExpressions joinPaths[][]) throws SQLException, IOException {
		int          				i      = 0;
		Object           		o      = null;
		Map<String, Object>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final ResultSetMetaData meta      = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		
		final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
		Map data = new HashMap();
		
		// A do-while reads the row rs is already on before advancing, so the caller must have
		// moved rs onto a row; processDDS does this with its own rs.next().
		do {
				tables.clear();
				for (i = 1; i <= colmax; i++) {
					o = rs.getObject(i);
					if(o!=null) {
						columnName = meta.getColumnLabel(i);
						tableName = meta.getTableName(i);
						
						// Uses the _COL_dot_TABLE label form of populateData, not the
						// trailing-underscore form of the pop*Data readers.
						if(columnName.startsWith("_")){
							final String [] keyvalue = columnName.split("_dot_",2);
							final String name = keyvalue[0].trim();
							final String value = keyvalue[1].trim();
							theLogger.debug("populateData name("+name+") ");
							tableName = value;
							columnName = name.substring(1);
						} else if(tableName==null) {
							int tsearch=1;
							while(meta.getTableName(tsearch)==null) {
								tsearch++;
								if(meta.getTableName(tsearch)==null) break;
							}
							tableName = meta.getTableName(tsearch);
						}
						
						theLogger.debug("columnName("+columnName+") ");
						theLogger.debug("tableName("+tableName+") ");

						attributes = tables.get(tableName);
						if (attributes == null) attributes = new HashMap<String, Object>();
						attributes.put(columnName, o.toString());

						tables.put(tableName, attributes);
					}
				}
			// data accumulates across all remaining rows with no flush, so the caller gets one map
			// for the whole rest of the result set.
			data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
		} while (rs.next());	
		
		return data;
	}
	
	/**
	 * Merges one row into a fresh map through OrganiseJoinData, using the same label rules as
	 * populateData.
	 */
	public static Map populateMap(final ResultSet rs, final TableExpressions joinPaths[][]) throws SQLException, IOException {
		int          				i      = 0;
		Object           		o      = null;
		Map<String, Object>	attributes  = null;
		String           		columnName 	= null;
		String           		tableName	= null;
	
		final ResultSetMetaData meta      = rs.getMetaData();
		final int          		colmax = meta.getColumnCount();
		
		final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
		Map data = new HashMap();
		
		// Reads only the row rs is already on and never advances it.
		for (i = 1; i <= colmax; i++) {
			o = rs.getObject(i);
			if(o!=null) {
				columnName = meta.getColumnLabel(i);
				tableName = meta.getTableName(i);
				theLogger.debug("columnName("+columnName+") ");

				if(columnName.startsWith("_")){
					final String [] keyvalue = columnName.split("_dot_",2);
					final String name = keyvalue[0].trim();
					final String value = keyvalue[1].trim();
					theLogger.debug("populateMap name("+name+") ");
					columnName = name.substring(1);
					tableName = value;
				} else if(tableName==null) {
					int tsearch=1;
					while(meta.getTableName(tsearch)==null) {
						tsearch++;
						if(meta.getTableName(tsearch)==null) break;
					}
					tableName = meta.getTableName(tsearch);
				}
				theLogger.debug("columnName2("+columnName+") ");
				theLogger.debug("tableName("+tableName+") ");

				attributes = tables.get(tableName);
				if (attributes == null) attributes = new HashMap<String, Object>();
				attributes.put(columnName, o.toString());

				tables.put(tableName, attributes);
			}
		}
		// data starts empty here, so the result holds only this row's merge.
		data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
		
		return data;
	}
	
		
		/**
		 * Runs sql and groups the rows by the given expressions through the List form of
		 * populateData.
		 */
		public synchronized Map query(final String sql, final List expressions) throws SQLException, IOException {
			PreparedStatement st = null;
			ResultSet rs = null;
				
	        st = conn.prepareStatement(sql);
	        rs = st.executeQuery();
	        final Map data=populateData(rs, expressions);
	        st.close();
	        
	        return data;
		}
		
		/**
		 * Unlike the other readers, this ignores table names. Each row is one flat map from label
		 * to string value, merged into maindata by OrganiseGroupData.handledatamvel with the
		 * expressions as an array.
		 */
		public static Map populateData(final ResultSet rs, final List expressions) throws SQLException, IOException {
			int          				i      = 0;
			Object           		o      = null;
			// The array is sized once from the list, so toArray fills this same array on every row
			// instead of allocating a new one.
			String[]					expressionsArray		= new String[expressions.size()];
			Map<String, Object>	attributes  = null;
			String           		columnName 	= null;
			String           		tableName	= null;
		
			final ResultSetMetaData meta      = rs.getMetaData();
			final int          		colmax = meta.getColumnCount();
			
			final Map<String, Map<String, Object>>  tables   	= new HashMap<String, Map<String, Object>>();
			Map maindata = new HashMap();
			
			while (rs.next()) {
					// A fresh map is made for each row, so two columns with the same label in one
					// row keep only the later value.
					attributes = new HashMap<String, Object>();
					for (i = 1; i <= colmax; i++) {
							o = rs.getObject(i);
							columnName = meta.getColumnLabel(i);
							// Null values are left out, as in the other readers.
							if(o!=null) {
								attributes.put(columnName, o.toString());
							}
					}
					expressions.toArray(expressionsArray);
					
					theLogger.debug("expressionsArray(" + expressionsArray +")");
					theLogger.debug("expressions(" + expressions +")");

					// Here the accumulated map comes first and the row second, the reverse of the
					// argument order in the three-argument populateData.
					maindata = OrganiseGroupData.handledatamvel(maindata, attributes, expressionsArray);
			}
			
			return maindata;
		}
		
	  /**
	   * Runs a sample query against a local MySQL test database: it reads the customer table and
	   * groups the rows by the expressions return NAME; and return STATE;, passed as strings to
	   * OrganiseGroupData.
	   */
	  public static void main(String[] args) {
		
		Dbservice db = null;
			Map data = null;
	    
	    try{
	      // A failed connection prints the error and ends main.
	      db = new Dbservice("localhost:3306/test");
	    } catch(Exception ex1){
	      ex1.printStackTrace();
	      return;
	    }	 
	        
	    
	    try{
	    	String sql = "select * from customer";
	    	String expression1="return NAME;";
  	    	String expression2="return STATE;";
  	    	List inputlist = new ArrayList();  
  	    	inputlist.add(expression1);
  	    	inputlist.add(expression2);
  	    	
  	    	// The grouped map is only assigned to data; nothing is printed.
  	    	data = db.query(sql,inputlist);
	    } catch(SQLException ex2){
	      ex2.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		}
	    
	    
	  }
	}
