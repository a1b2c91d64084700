/*
 * Connects through Dbservice to a remote MySQL database and runs a STOCKS-to-STOCKSHISTORY join
 * with a two-level join path. The resulting map is printed three ways: as a map, as JSON from
 * GenXmlJoin, and as JSON from Gson for comparison.
 */
package test.join;

import com.google.gson.Gson;

import dbservice.Dbservice;

import hashToXml.join.GenXmlJoin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javabean.TableExpressions;

public class Test {
	public static void main(String[] args) {
		Dbservice db = null;
		
		TableExpressions config1 = new TableExpressions();
		TableExpressions config2 = new TableExpressions();
		TableExpressions config3 = new TableExpressions();
		
		//join
		config1.setKey("return NAME;");
		config1.setTable("STOCKS");
		config2.setKey("return NAME + TIMESTAMP;");
		config2.setTable("STOCKSHISTORY");
		config3.setKey("return id;");
		config3.setTable("table_name");
		// STOCKS rows are keyed by NAME, and their history rows under them by NAME concatenated
		// with TIMESTAMP.
		TableExpressions[][] joinPaths = new TableExpressions[][] {{config1,config2}};
		
		try {
			String dburl = "jdbc:mysql://db4free.net:3306/webandserver2";
			String username = "sampleuser";
			String userpassword = "<db-password>";
			// If connecting fails, the trace is printed and main returns before any query.
			db = new Dbservice(dburl, "com.mysql.jdbc.Driver", username, userpassword);
		} catch (Exception ex1) { //on intialise does not connect
			ex1.printStackTrace();
			return ;
		}
		try {
			  // Selects one stock and its history rows for a single day; the first column is a
			  // computed value under an alias.
			  String query1 = "select Replace(sk.STOCKTYPE, 'E', '') as _abc_dot_STOCKS, sk.*,sh.* from STOCKS sk, STOCKSHISTORY sh where sk.NAME = \"IWRD.LO\" and sh.NAME = sk.NAME and TIMESTAMP like \"2018-09-19%\";" ;
			  Map data = db.query(query1, joinPaths);
			  System.out.println("final data :"+ data);
			  System.out.println("final data JSON :"+ GenXmlJoin.INSTANCE.executeJSON(data));
			  // Check
			  Gson gson = new Gson();
			  // Serialises the same map with Gson, so its output can be set beside GenXmlJoin's
			  // JSON.
			  String json = gson.toJson(data);
			  System.out.println("final data JSON2 :"+ json);
		} catch (SQLException ex2) {
			ex2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

}
