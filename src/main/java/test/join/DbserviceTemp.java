/*
 * Runs a SQL join query and, for each row, groups the non-null column values by the table each
 * column came from. That per-table map, the accumulated result and the join paths go to
 * OrganiseJoinData, whose return value replaces the result. One constructor connects to a local
 * MySQL database with a fixed user; the other takes a full URL, a driver class and credentials.
 * main sets up a single customer-to-test1 join path, connects locally, runs the join and prints
 * the result.
 */
package test.join;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javabean.TableExpressions;

import dalraTix.join.OrganiseJoinData;

public class DbserviceTemp {
	  /**
	   * Shared by every query call on this instance and closed by shutdown.
	   */
	  Connection conn;

	  // use for MySQL
	  public DbserviceTemp(String dburl) throws Exception {
	    // dburl is only host, port and database; the MySQL URL prefix is added here.
	    Class.forName("com.mysql.jdbc.Driver").newInstance();
	    conn = DriverManager.getConnection("jdbc:mysql://" + dburl, "root",
	                     "<local-db-password>");
	  }
	  
	  public DbserviceTemp(String dburl, String dbdriver, String dbuser, String dbpassword) throws Exception {
		    // Unlike the one-argument constructor, dburl here must be the whole JDBC
		    // URL, and dbdriver must be the driver class to load.
		    Class.forName(dbdriver).newInstance();
		    conn = DriverManager.getConnection(dburl, dbuser,
		                     dbpassword);
	  }
	  
	  public void shutdown() throws SQLException {
	    conn.close(); // if there are no other open connection
	  }

	  /**
	   * Synchronized so that queries on the shared connection do not overlap; the statement is
	   * closed only after populateData has read every row, since closing it also closes the result
	   * set.
	   */
	  public synchronized Map query(String expression, TableExpressions[][] joinPaths) throws SQLException, IOException {
	    Statement st = null;
	    ResultSet rs = null;
	    st = conn.createStatement();	 	    
	    rs = st.executeQuery(expression);
	    Map data = populateData(rs, joinPaths);
	    st.close();
	    return data;
		  
	  }
	
	   public static Map populateData(ResultSet rs, TableExpressions[][] joinPaths) throws SQLException, IOException {
		        ResultSetMetaData meta = rs.getMetaData();
		        int colmax = meta.getColumnCount();		        
		        Object o = null;
		       
		        Map<String, Object> attributes = null;
		        String columnName = null;
		        String tableName = null;
		        // Starts empty and is replaced by each OrganiseJoinData call, so with no rows an
		        // empty map is returned.
		        Map data = new HashMap();
		        
		        // and add rows
		        while (rs.next()) {
		            // Each row starts from empty tables, so a NULL column is left out of its record.
		            Map<String, Map<String, Object>> tables = new HashMap<>();
		            
		            for (int i=1; i<=colmax; i++) {
		            	
		                o = rs.getObject(i);
		                
		                // NULL values are skipped before the label and table are read, so a table
		                // whose columns are all NULL in a row gets no entry in that row.
		                if (o != null) {
		                	columnName = meta.getColumnLabel(i);
		                	// The table the column comes from in the database, so in main the cs.*
		                	// columns are grouped under "customer" and the tt.* columns under
		                	// "test1".
		                	tableName = meta.getTableName(i);
		                	System.out.println("columnName("+columnName+") ");
		                	System.out.println("tableName("+tableName+") ");
		                	attributes = tables.get(tableName);
		                	if (attributes == null) {
		                		attributes = new HashMap<>();
		                	}
		                	// Within one table, a second column with the same label overwrites the
		                	// first.
		                	attributes.put(columnName,o.toString());
		                	tables.put(tableName,attributes);
		                }
		                
		            }
		            // Each row is merged into the running result, which is then carried into the
		            // next row.
		            data = OrganiseJoinData.INSTANCE.OrganisesFind(tables, data, joinPaths);
		        }
		        return data;
		    }
	
	public static void main(String[] args) {
		DbserviceTemp db = null;
		
		TableExpressions config1 = new TableExpressions();
		TableExpressions config2 = new TableExpressions();
		TableExpressions config3 = new TableExpressions();
		
		//join
		config1.setKey("return CUSTOMER_ID;");
		config1.setTable("customer");
		config2.setKey("return a1;");
		config2.setTable("test1");
		config3.setKey("return id;");
		config3.setTable("table_name");
		// One join path with two levels: customer rows keyed by CUSTOMER_ID, then test1 rows keyed
		// by a1.
		TableExpressions[][] joinPaths =  {{config1,config2}};
	
		try {
			db = new DbserviceTemp("localhost:3306/test");
		} catch (Exception ex1) { //on intialise does not connect
			ex1.printStackTrace();
			return ;
		}
		try {
			  String expression1 = "if(Key contains \"sep11\")return Key;";
			  String expression2 = "if(Key contains \"rac\")return \"RACCOON\"; else if(Key contains \"pan\")return \"PANTHER\";";
			  
			//customer has CUSTOMER_ID to connect to test1
			  String query1 = "select cs.*, tt.* from customer cs, test1 tt where cs.CUSTOMER_ID = tt.a2" ;
			  // The SQL join matches CUSTOMER_ID to tt.a2, while the join path keys test1 rows by
			  // a1.
			  Map data = db.query(query1, joinPaths);
			  System.out.println("final data "+ data);

		} catch (SQLException ex2) {
			ex2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

}
