/*
 * Runs one SQL query over a single JDBC connection and turns each result row into a map from
 * column label to string value. Each row map is passed to DalraTixTest together with a set of
 * expression strings, and DalraTixTest's return value becomes the accumulated result. One
 * query/populateData pair takes the expressions as a list, which is copied into an array. The
 * other pair takes exactly three fixed expressions. main connects to a local MySQL database,
 * queries the customer table with three expressions and prints the result.
 */
package test.grouped;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbserviceTest {
	  /**
	   * Opened by the constructor and shared by every query call; after shutdown closes it,
	   * further queries throw SQLException.
	   */
	  Connection conn;

		  public DbserviceTest(String dburl) throws Exception {
			  Class.forName("com.mysql.jdbc.Driver").newInstance();
			  conn = DriverManager.getConnection("jdbc:mysql://"+dburl, "root",
			          "<local-db-password>");
		  }	  
	
	  public void shutdown() throws SQLException {
	    Statement st = conn.createStatement();	    
	    conn.close(); // if there are no other open connection
	  }

	  

	  /**
	   * Synchronized so that one instance runs a single query at a time on its shared connection.
	   */
	  public synchronized Map query(String sql, List expressions) throws SQLException, IOException {
	    Statement st = null;
	    ResultSet rs = null;
	    st = conn.createStatement();	 	    
	    rs = st.executeQuery(sql);
	    // populateData must read every row before the statement is closed on the next line,
	    // because closing a statement also closes its result set.
	    Map data = populateData(rs,expressions);
	    st.close();
	    return data;
		  
	  }
	  
	  /**
	   * Same flow as the list overload, but it hands three separate expressions to the
	   * three-expression populateData.
	   */
	  public synchronized Map query(String sql, String expression1, String expression2, String expression3) throws Exception {
		    Statement st = null;
		    ResultSet rs = null;
		    st = conn.createStatement();	 	    
		    rs = st.executeQuery(sql);
		    Map data = populateData(rs, expression1, expression2, expression3);
		    st.close();
		    return data;
			  
	  }
	  
		
	   /**
	    * Builds one map per row from column label to string value, then folds it into the running
	    * result through DalraTixTest. NULL columns are left out of the row map. Where two
	    * columns share a label, the later one wins. With no rows the result is an empty map.
	    */
	   public static Map populateData(ResultSet rs, List expressions) throws SQLException, IOException {
		        ResultSetMetaData meta = rs.getMetaData();
		        int colmax = meta.getColumnCount();		        
		        Object o = null;
		        // Sized once to the list length, so the toArray call below fills this same array
		        // in place rather than allocating a new one.
		        String[] expressionsArray = new String[expressions.size()];
		        Map<String, Object> attributes = null;
		        String columnName = null;
		        String tableName = null;
		        String searchid = null;
		        Map tables = new HashMap();
		        Map<String, Object> maindata = new HashMap<>();
		        Map prevattributes = new HashMap();
		        int x = 0;
		        
		        // and add rows
		        while (rs.next()) {
		            x++;
		            // A fresh map for each row, so a column that is NULL in this row is absent
		            // rather than keeping the previous row's value.
		            attributes = new HashMap<>();  
		            
		            // JDBC columns are numbered from 1, so i runs from 1 to colmax inclusive.
		            for (int i=1; i<=colmax; i++) {
		            	
		                o = rs.getObject(i);
		                // The label is the AS alias where the query gives one, otherwise the
		                // column name.
		                columnName = meta.getColumnLabel(i);
		                if (o != null) {
		                	attributes.put(columnName,o.toString());
		                }
		            }	       
		            // Refilled on every row from the same list, so every row sees the same
		            // expressions in list order.
		            expressions.toArray(expressionsArray);
		            System.out.println("expressionsArray("+expressionsArray+")");
		            System.out.println("expressions("+expressions+")");
		            
		            // Let us pass this Map into the DalraTix, which will process it
		            maindata = DalraTixTest.handledatamveltest(maindata, attributes, expressionsArray);
		            System.out.println("then new : " + maindata);
		            
		        }
		        return maindata;
		    }
	   
	   /**
	    * Unlike the list version, this one passes the row attributes first and the accumulated
	    * data second to handledatamveltest2, along with the three expressions in the order given.
	    */
	   public static Map populateData(ResultSet rs, String expression1, String expression2, String expression3) throws Exception {
		        ResultSetMetaData meta = rs.getMetaData();
		        int colmax = meta.getColumnCount();		        
		        Object o = null;
		        Map<String, String> attributes = null;
		        Map<String, Object> data = new HashMap<>();
		        Map prevattributes = new HashMap();
		        String prevcolname = new String();
		        String columnName = null;
		        
		        // and add rows
		        while (rs.next()) {
		          
		            // Recreated per row so that NULL columns are left out of that row only.
		            attributes = new HashMap<>();  
		            
		            for (int i=1; i<=colmax;i++) {
		            	
		                o = rs.getObject(i);
		                columnName = meta.getColumnLabel(i);
		                if (o != null) {
		                	attributes.put(columnName,o.toString());
		                }
		            }
		            // The returned map replaces data and is passed back in with the next row; with
		            // no rows the empty starting map is returned.
		            data = DalraTixTest.handledatamveltest2(attributes, data,  expression1, expression2, expression3);
		            
		        }
		        return data;
		    }
	
	public static void main(String[] args) {
		List inputlist = new ArrayList();
		DbserviceTest db = null;
		Map output = null;
		try {
			// If the connection fails, the stack trace is printed and main returns without
			// querying.
			db = new DbserviceTest("localhost:3306/test");
		} catch (Exception ex1) {
			ex1.printStackTrace();
			return;
		}
		
		String sql = "select * from customer";
		
		String expression1 = "return NAME;";
		String expression2 = "return STATE;";
		String expression3 = "return CITY;";
		
		  // The list order is STATE, CITY, NAME, so in the array built by populateData, index 0
		  // holds the STATE expression and index 2 holds the NAME expression.
		  inputlist.add(expression2);
		  inputlist.add(expression3);
		  inputlist.add(expression1);
		
		try {
			// Calls the list overload, so the expressions reach DalraTixTest as an array in the
			// order added above.
			output = db.query(sql, inputlist);

		
	    } catch (SQLException e) {
		  e.printStackTrace();
	    } catch (IOException e) {
		  e.printStackTrace();
	    } catch (Exception e) {
		  e.printStackTrace();  }
    // output is still null here if the query threw, because the exception is only printed.
    System.out.println("output "+output);

	}

}
