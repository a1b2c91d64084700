package test.grouped;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import mvel.MVELservice;

/**
 * This class is present to seperate out the logic behind the findandinsert
 */

public enum FindandInsertGroup {
	//this is our singleton in java
	INSTANCE;
  private static Logger theLogger = Logger.getLogger(FindandInsertGroup.class.getName());

  /**
   * 
   * @param rowset - This is the original data structure which is populated over time
   * @param datatoInsert - the row to insert
   * @param expression - MVEL expressions, one per nesting level
   * @return the rowset
   * @throws IOException 
   */
  public Map execute(Map<String, Object> rowset, Map<String, Object> datatoInsert, String[] expression) throws IOException {
	  		Map temprowset = rowset;
	  		boolean inserttable = false;
	  		boolean isduplicate = false;
	  		String SearchExprid = null;
	  		String insertid = null;
	  		int searchlevel = expression.length; //this is the number of tables the query can contain ie: customer->prods->dates is 3
	  		System.out.println("searchlevel count:"+Integer.toString(searchlevel));
	  		SearchExprid = MVELservice.execute(datatoInsert,expression[0]);
	  			  		
	  		// The walk stops at the first level whose key is missing, so insertid is that level's
	  		// key. If every level is found, insertid is the last level's key and the copy goes
	  		// inside the deepest entry found. Example with keys [NY, Albany]: the first row is
	  		// stored in rowset under NY, and a second NY row is stored under Albany inside that
	  		// entry.
	  		for (int s = 0; searchlevel > s; s++) {
	  			SearchExprid = MVELservice.execute(datatoInsert,expression[s]);
	  			insertid = SearchExprid; //just incase all the searches dont find anything
	  			System.out.println("s count:"+Integer.toString(s));
	  			System.out.println("SearchExprid :" + SearchExprid);
	  			if (temprowset.get(SearchExprid) == null) {
	  				//not found at this level
	  				inserttable = false;
	  				break;
	  			} else {
	  				// Every value found on the way down must itself be a Map, or this cast throws
	  				// ClassCastException.
	  				temprowset = (Map) temprowset.get(SearchExprid); //descend into the branch of the current search level
	  				System.out.println("found SearchTable :"+SearchExprid);
	  				if (insertid.equals(SearchExprid)) {
	  				 	isduplicate = true;
	  				}
	  			}
	  		}	  		
	  			if (inserttable) {
	  				Map newtemprowset = new HashMap <>();
	  				System.out.println("newtemprowset insertid :" + insertid);
	  				temprowset.put(insertid, newtemprowset);
	  			} else {
	  				System.out.println("default temprowset insertid:" + insertid);
	  				
	  				//insert a copy of the new record into the hashrecord
	  				temprowset.put(insertid,new HashMap(datatoInsert));	  				
	  			}
	  		
	  		System.out.println("return rowset :" + rowset);
	  		return rowset;
	  }
}
