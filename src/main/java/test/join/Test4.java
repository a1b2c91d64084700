/*
 * Gathers source and target settings, either from the command line or from built-in defaults, and
 * builds the join paths. With arguments, all of them are joined into one string and split into
 * name=value pairs on "&". Any tablekey[row][level] pairs are turned into a jagged
 * TableExpressions array. It then connects to the source database through Dbservice and calls
 * processDDS with those settings and a Cassandra Cluster built from the target address and
 * credentials.
 */
package test.join;

import com.datastax.driver.core.Cluster;

import dbservice.Dbservice;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javabean.TableExpressions;

/**
 * Runs processDDS with settings taken from the "&"-separated name=value arguments,
 * or with built-in defaults when no arguments are given.
 *
 */
public class Test4 {
	public static void main(String[] args) {
		Dbservice db = null;
		TableExpressions[][] joinPaths = null;
		
		// Outer list index is the join-path row, inner list index is the level within that path.
		List<List<TableExpressions>> NestedArray = new ArrayList<List<TableExpressions>>();
		String sourcequery = null;
		String sourcedburl = null;
		String sourceusername = null;
		String sourcedriver = null;
		String sourceuserpassword = null;
		String targeturl = null;
		String targetusername = null;
		String targetpassword = null;
		String targetdbtable = null;
		String bulkloaderthreads = null;
		String dbfetchsize = null;
		String targetkeys[] = null;
		
		
		// Arguments are joined with a leading space each, so for args "sourcedburl=jdbc:x" and
		// "&dbfetchsize=5" the string is " sourcedburl=jdbc:x &dbfetchsize=5". Splitting on "&"
		// then gives two pairs, so "&" may sit inside or between arguments.
		if ( args.length  > 0) {
			
			String envVars = "";
			for (int ai=0;  args.length  > ai; ai++) {
				envVars += " " + args[ai];
				System.out.println("ai :" + ai + " envVars :" + envVars); 
			}
			System.out.println("envVars :" + envVars);  
						
			for (String pair : envVars.split("&")) {
				//Split the keyvalue at the first "=" only
				String [] keyvalue =  pair.split("=",2);
				// Every pair must contain "=", otherwise keyvalue[1] does not exist and an
				// ArrayIndexOutOfBoundsException ends main.
				System.out.println(keyvalue[0] + " " + keyvalue[1] );
				// The name is trimmed so the spaces added while joining do not stop the startsWith
				// checks from matching.
				String name = keyvalue[0].trim();
				String value = keyvalue[1].trim(); //trims the start and end of the string (not in between)
				//Check the source values
				if (name.startsWith("sourcequery") ) {
					System.out.println("Calling sourcequery" );
					// Source values are taken untrimmed, so any spaces around them in the joined
					// string stay in sourcequery, the URL, the driver and the credentials.
					sourcequery = keyvalue[1];
				}
				if (name.startsWith("sourcedburl") ) {
					System.out.println("Calling dburl" );
					sourcedburl = keyvalue[1];
				}
				if (name.startsWith("sourcedriver") ) {
					System.out.println("Calling driver" );
					sourcedriver = keyvalue[1];
				}
				if (name.startsWith("sourceusername") ) {
					System.out.println("Calling username" );
					sourceusername = keyvalue[1];
				}
				if (name.startsWith("sourceuserpassword") ) {
					System.out.println("Calling sourceuserpassword" );
					sourceuserpassword = keyvalue[1];
				}
				//CHeck the targetkeys
				if (name.startsWith("targetkeys") ) {
					System.out.println("Calling targetkeys" );
					// Several target keys are given in one value separated by ";", for example
					// "a;b" gives two keys.
					targetkeys = keyvalue[1].split(";");
				}
				
								
				//Check the target values
				if (name.startsWith("targeturl") ) {
					System.out.println("Calling targeturl" );
					targeturl = keyvalue[1];
					System.out.println("keyvalue targeturl:" +  targeturl  + ":" );
				}
				if (name.startsWith("targetdbtable") ) {
					System.out.println("Calling targetdbtable" );
					targetdbtable = keyvalue[1];
				}
				if (name.startsWith("targetusername") ) {
					System.out.println("Calling targetusername" );
					targetusername = keyvalue[1].trim();
				}
				if (name.startsWith("targetpassword") ) {
					System.out.println("Calling targetpassword" );
					targetpassword = keyvalue[1].trim();
				}
				if (name.startsWith("bulkloaderthreads") ) {
					System.out.println("Calling bulkloaderthreads" );
					bulkloaderthreads = keyvalue[1].trim();
				}
				if (name.startsWith("dbfetchsize") ) {
					System.out.println("Calling dbfetchsize" );
					dbfetchsize = keyvalue[1].trim();
				}
				//tablekey[row][column] = expression;table
				if (name.startsWith("tablekey[") ) {
					// For tablekey[0][1]=return a1;test1, path is "0" and level is "1". The value
					// splits into the expression "return a1" and the table "test1". The expression
					// therefore cannot contain ";" itself, and the table part is required.
					String path = name.substring(name.indexOf('[')+1, name.indexOf(']'));
					// Both indexes are read from the first and last bracket pairs, so a name with
					// only one pair gives the same number for path and level.
					String level = name.substring(name.lastIndexOf('[')+1, name.lastIndexOf(']'));
					System.out.println("key :" + path);
					System.out.println("key2 :" + level);
					System.out.println("Data :" + value);
					//check if the row already exists
					List<TableExpressions> TempArray = null;
					// A row is reused only when it already exists; otherwise it is added at index
					// path, which List.add allows only when path equals the current size, so rows
					// must first appear in order 0, 1, 2.
					if ( NestedArray.size()  > Integer.parseInt(path) ) {
						TempArray = NestedArray.get(Integer.parseInt(path));
					}
					if ( TempArray  == null) {
						TempArray =  new ArrayList <TableExpressions>();
						NestedArray.add(Integer.parseInt(path),TempArray);
					} 
					TableExpressions config = new TableExpressions();
					// The value must contain ";" with a table after it, or parts[1] throws.
					String[] parts = value.split(";");
					String tkey = parts[0];
					String tname = parts[1];
					config.setKey(tkey);
					config.setTable(tname);
					
					// The first entry of a row is appended whatever its level; later ones are
					// inserted at their level, shifting entries at or after it. For example,
					// tablekey[0][1] and then tablekey[0][0] end up in level order 0, 1.
					if (TempArray.size() > 0) {
						TempArray.add(Integer.parseInt(level),config);
					} else {
						TempArray.add(config);
					}
				}
			}
			
			//Build the array
			joinPaths = new TableExpressions[NestedArray.size()][]; //Create the final array
			for (int i = 0; i < NestedArray.size(); i++ ){
				List<TableExpressions> row = NestedArray.get(i);			
				joinPaths[i] = row.toArray(new TableExpressions[row.size()]);
			}
			
		} else {
			
		// Defaults used when no arguments are given; targetkeys stays null in this case.
		sourcequery = "SELECT product_id as ProductID, product_type as ProductType, product_desc as ProductDescription, product_det1, product_det2, product_det3, product_det4 FROM webandserver2.mkt_product";	
		sourcedburl = "jdbc:mysql://db4free.net:3306/webandserver2";
		sourceusername = "sampleuser";
		sourcedriver = "com.mysql.jdbc.Driver";
		sourceuserpassword = "<db-password>";
		targeturl = "192.168.56.111";
		targetusername = "targetuser";
		targetpassword = "<target-password>";
		targetdbtable = "data.Hashreltest_PegaCRM_Artifacts_2277be519a87d90c8d";
		dbfetchsize = "5";
		bulkloaderthreads = "3";
		TableExpressions config1 = new TableExpressions();
		TableExpressions config2 = new TableExpressions();
		TableExpressions config3 = new TableExpressions();
		
		//join
		config1.setKey("return ProductID;");
		config1.setTable("mkt_product");
		config2.setKey("return NAME + TIMESTAMP;");
		config2.setTable("STOCKSHISTORY");
		config3.setKey("return id;");
		config3.setTable("table_name");
		// The default join has one level, keyed by the ProductID alias from the default query.
		joinPaths = new TableExpressions[][] {{config1}};
		}
		
		
		try {
		
			// If connecting to the source fails, the trace is printed and main returns.
			db = new Dbservice(sourcedburl, sourcedriver, sourceusername, sourceuserpassword);
			
		} catch (Exception ex1) { //on intialise does not connect
			ex1.printStackTrace();
			return ;
		}
		try {
			// dbfetchsize and bulkloaderthreads are parsed only here. If arguments were given
			// without them, Integer.parseInt receives null and throws NumberFormatException, which
			// the last catch prints. The Cluster is built from the target address and credentials
			// and handed in together with them.
			db.processDDS(sourcequery, joinPaths, targeturl, targetusername, targetpassword, targetdbtable, Cluster.builder().withCredentials(targetusername, targetpassword).addContactPoints(targeturl).build(), targetkeys, Integer.parseInt(dbfetchsize), Integer.parseInt(bulkloaderthreads), Collections.singletonMap("top_", "top_"), null, null, null);
					
		} catch (SQLException ex2) {
			ex2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
