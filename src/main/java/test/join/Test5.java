/*
 * Reads run settings either from "&"-separated name=value pairs in the command-line arguments or,
 * when there are no arguments, from built-in defaults. It then opens the source database through
 * Dbservice and passes the query, join paths, target settings and a Cassandra cluster to
 * populateDDS. Join paths come from tablekey[row][pos] entries, which are gathered into nested
 * lists and then copied into a jagged array. Any failure is printed and ends the run.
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

public class Test5 {

	public static void main(String[] args) {

		Dbservice db = null;

		TableExpressions[][] joinPaths = null;
		// Rows of join expressions indexed by the first tablekey bracket; each inner list is
		// ordered by the second bracket.
		List<List<TableExpressions>> NestedArray = new ArrayList<List<TableExpressions>>();
		
		String sourcequery = null, sourcedburl = null, sourceusername = null, sourcedriver = null, sourceuserpassword = null;

		String targeturl = null, targetusername = null, targetpassword = null,  targetdbtable=null,  bulkloaderthreads = null, dbfetchsize=null, targetkeys[] = null ;
			
		// With no arguments, the hard-coded settings in the else branch are used instead.
		if ( args.length > 0 ) {
			String envVars = "";

			// Arguments are joined with spaces so that a value the shell split at spaces (such as
			// the query) is rebuilt before splitting on "&"; e.g. {"sourcequery=SELECT",
			// "a&dbfetchsize=5"} becomes " sourcequery=SELECT a&dbfetchsize=5".
			for (int ai = 0; args.length > ai; ai++) {
				envVars = envVars + " " + args[ai];

				System.out.println("ai :" + ai + " envVars :" + envVars);

			}

			System.out.println("envVars :" + envVars);
			

			// Each segment must contain "=", since keyvalue[1] is read unconditionally; the limit
			// of 2 keeps further "=" signs inside the value.
			for (String env : envVars.split("&")) {

				// Work on query string

				String[] keyvalue = env.split("=", 2);

				System.out.println(keyvalue[0] + " " + keyvalue[1]);

				// The name is trimmed because the first segment starts with the joining space; the
				// source settings below keep the raw untrimmed value.
				String name = keyvalue[0].trim(), value = keyvalue[1].trim();
				
				// Matching uses startsWith in a fixed else-if chain, so the first matching prefix
				// wins and an unknown name is silently ignored.
				if (name.startsWith("sourcequery")) {
					System.out.println("Calling sourcequery");
					sourcequery = keyvalue[1];
				}	else

				if (name.startsWith("sourcedburl")) {
					System.out.println("Calling dburl");
					sourcedburl = keyvalue[1];
				}	else

				if (name.startsWith("sourcedriver")) {
					System.out.println("Calling driver");
					sourcedriver = keyvalue[1];
				}	else

				if (name.startsWith("sourceusername")) {
					System.out.println("Calling username");
					sourceusername = keyvalue[1];
				}	else

				if (name.startsWith("sourceuserpassword")) {
					System.out.println("Calling sourceuserpassword");
					sourceuserpassword = keyvalue[1];
				}	else
				
				if (name.startsWith("targetkeys")) {
					System.out.println("Calling targetkeys");
					// Keys are separated by ";", e.g. "a;b" gives {"a", "b"}.
					targetkeys = keyvalue[1].split(";");
				}	else

				if (name.startsWith("targeturl")) {
					System.out.println("Calling targeturl");
					targeturl = keyvalue[1];
					System.out.println("keyvalue targeturl:" + targeturl + ":");
				}	else

				if (name.startsWith("targetdbtable")) {
					System.out.println("Calling targetdbtable");
					targetdbtable = keyvalue[1];
				}	else

				if (name.startsWith("targetusername")) {
					System.out.println("Calling targetusername");
					targetusername = keyvalue[1].trim();
				}	else

				if (name.startsWith("targetpassword")) {
					System.out.println("Calling targetpassword");
					targetpassword = keyvalue[1].trim();
				}	else
					
				if (name.startsWith("bulkloaderthreads")) {
					System.out.println("Calling bulkloaderthreads");
					bulkloaderthreads = keyvalue[1].trim();
				}	else
				
				if (name.startsWith("dbfetchsize")) {
					System.out.println("Calling dbfetchsize");
					dbfetchsize = keyvalue[1].trim();
				}	else
				
				if (name.startsWith("tablekey[")) {
					// name = tablekey[table][expression], value = key;table
					String path=name.substring(name.indexOf("[") + 1, name.indexOf("]"));
					// For "tablekey[0][1]", path is "0" (table row) and level is "1" (position in
					// that row).
					String level=name.substring(name.lastIndexOf("[") + 1, name.lastIndexOf("]"));

					System.out.println("key :" + path);
					System.out.println("key2 :" + level);
					System.out.println("Data :" + value);
					
					List<TableExpressions> TempArray=null;
					
					// The existing row at path is taken; otherwise it is made and added once. add(index,
					// …) shifts later rows, so path must not exceed the current size.
					if ( NestedArray.size() > Integer.parseInt(path) )
						TempArray=NestedArray.get(Integer.parseInt(path));
			
					if ( TempArray == null ) {
						TempArray = new ArrayList<TableExpressions>();
						NestedArray.add(Integer.parseInt(path),TempArray);
					}
					
					TableExpressions config = new TableExpressions();
					// The value must hold a key and a table separated by ";"; e.g. "return
					// ProductID;mkt_product" gives key "return ProductID" and table "mkt_product",
					// and text after a second ";" is dropped.
					String [] parts = value.split(";");
					String tkey = parts[0];
					String tname = parts[1];
					
					
					config.setKey(tkey);
					config.setTable(tname);
				
					// level is used only once the row is non-empty, and it must not exceed the row
					// size.
					if(  TempArray.size() > 0 )
						TempArray.add(Integer.parseInt(level),config);
					else
						TempArray.add(config);
				
				}
				
				
			}
			
			// With no tablekey entries this yields an empty outer array.
			joinPaths = new TableExpressions[NestedArray.size()][];

			for( int i=0; i< NestedArray.size(); i++){
			    List<TableExpressions> row = NestedArray.get(i);
			    joinPaths[i] = row.toArray(new TableExpressions[row.size()]);
			}


		}	else {
			
				sourcequery = "SELECT product_id as ProductID, product_type as ProductType, product_desc as ProductDescription, product_det1, product_det2, product_det3, product_det4 FROM webandserver2.mkt_product";
				sourcedburl = "jdbc:mysql://db4free.net:3306/webandserver2";
				sourceusername = "example_user";
				
				sourcedriver = "com.mysql.jdbc.Driver";
				sourceuserpassword = "<PASSWORD>";
				
				// The target settings, keys and thread counts below feed populateDDS; targetkeys
				// stays null in this branch.
				targeturl = "192.168.56.111";
				targetusername = "example_target_user";
				targetpassword = "<PASSWORD>";
				targetdbtable = "data.Hashreltest_PegaCRM_Artifacts_2277be519a87d90c8d";

				dbfetchsize = "5";			
				bulkloaderthreads = "3";
				
	
				TableExpressions config1 = new TableExpressions();
				TableExpressions config2= new TableExpressions();	
				TableExpressions config3= new TableExpressions();
				
				config1.setKey("return ProductID;");
				config1.setTable("mkt_product");
				
				// Compound key
				config2.setKey("return NAME + TIMESTAMP;");
				config2.setTable("STOCKSHISTORY");
			
				// Key name is reserved word test!
				config3.setKey("return id;");
				config3.setTable("table_name");
	
				joinPaths = new TableExpressions[][]{ { config1}};

		}
		
		try {
			// If the source connection cannot be set up, the trace is printed and main returns
			// before anything is loaded.
			db = new Dbservice(sourcedburl,
						   sourcedriver,
					       sourceusername,
				           sourceuserpassword);
	} catch (Exception ex) {
		ex.printStackTrace();
		return;
	}		 
		
	  try {				  
		  // Integer.parseInt throws NumberFormatException if dbfetchsize or bulkloaderthreads was
		  // never supplied, which the final catch prints. The Cassandra cluster is built here from
		  // the same target credentials and contact point that are also passed separately.
		  db.populateDDS(sourcequery, // Source query
				  joinPaths,
				  targeturl,
                  targetusername, 
		          targetpassword,
		          targetdbtable,
		          Cluster.builder().withCredentials(targetusername, targetpassword).addContactPoints(targeturl).build(),
		          targetkeys,
		          Integer.parseInt(dbfetchsize),
		          Integer.parseInt(bulkloaderthreads),
		          Collections.singletonMap("top_", "top_"),
		          null,
		          null,
		          null,
		          null);
			}   catch (SQLException sqlEx) {
					sqlEx.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
	}
}
