/*
 * Queries two stocks through Dbservice using a one-level join path keyed by NAME. It prints the
 * resulting map, the XML and the JSON that GenXmlJoin produces from it, then passes the JSON
 * string to JsonParseTest2.parse.
 */
package test.join;

import dbservice.Dbservice;

import hashToXml.join.GenXmlJoin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javabean.TableExpressions;

import jsonparse.JsonParseTest2;

/**
 * This tests the load of defined configuration straight into JSON after the data is joined
 *
 */
public class Test2 {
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
		// Only config1 is used, so the join has a single level with STOCKS rows keyed by NAME.
		TableExpressions[][] joinPaths = new TableExpressions[][] {{config1}};
		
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
			  // The WHERE clause selects the rows for two stock names, so the result can hold more
			  // than one top-level key.
			  String query1 = "select sk.* from STOCKS sk where NAME = \"IWRD.LO\" or sk.NAME = \"DRX.LO\";" ;
			  Map data = db.query(query1, joinPaths);
			  System.out.println("final data :"+ data);
			  System.out.println("final data xml :"+ GenXmlJoin.INSTANCE.execute(data));
			  // The JSON string is kept so the same text that is printed is also handed to the
			  // parser.
			  String jsonString = GenXmlJoin.INSTANCE.executeJSON(data);
			  System.out.println("final data JSON :"+ jsonString );
			  
			  //parse out
			  JsonParseTest2.parse(jsonString );
			  
			  
		} catch (SQLException ex2) {
			ex2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
	}

}
