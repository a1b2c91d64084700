/*
 * Inserts a record, in place, into a nested map of tables and ids. It walks down the path that
 * config's table names and the matching ids describe, then puts a copy of datatoInsert where the
 * walk stops. The two methods cover two layouts: execute expects a table first at each level, and
 * execute2 an id first. Each keeps a cursor map that moves down one node per lookup, and flags set
 * during the walk decide after the loop whether a new table map, a plain entry or nothing is
 * added. The same rowset map is returned.
 */
package dalraTix.join;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javabean.TableExpressions;

/**
 * A single shared instance holding no per-call state, so every change is made to the maps passed
 * in.
 */
public enum CopyOfFindandInsert {
    INSTANCE;

    private static Logger theLogger = Logger.getLogger(CopyOfFindandInsert.class.getName());

    public Map execute( Map<String,Object> rowset, Map<String,Object> datatoInsert, String insertid, String insertTable, TableExpressions[] config, String[] ids ) throws IOException {

        int s = 0;
        TableExpressions tempconfig = null;
        TableExpressions tempconfig2 = null;
      Map temprowset = rowset;
      boolean foundid = false;
      boolean inserttable = false;
      boolean isduplicate = false;
      String SearchTable = null;
      String searchid = null;
      String LastSearchTable = "";

      int searchlevel = config.length;

        // config needs at least one entry, because config[0] is read before the loop, and ids
        // needs one entry for each level the walk reaches.
        tempconfig = config[0];
        SearchTable = tempconfig.getTable();


          // Walks rowset[table of config[0]][ids[0]][table of config[1]][ids[1]]... and stops at
          // the first missing table, the first missing id, or the level where insertid and
          // insertTable are both matched.
          for (s = 0; searchlevel > s; s++ ) {

          tempconfig2 = config[s];
          SearchTable = tempconfig2.getTable();


              // A missing table ends the walk with the cursor still on the map that would hold it.
              if( temprowset.get(SearchTable) == null)
              {
                  inserttable = true;
                  break;
              }


          temprowset = (Map)temprowset.get(SearchTable);
          System.out.println("found SearchTable :"+SearchTable);

          //Key
          searchid = ids[s];

            System.out.println("starting search ids["+s+"]searhid :"+searchid);

            // With tables A, B and ids a1, b2, where b2 is absent from B, the walk breaks here
            // with the cursor on the B map, and b2's record is then put there under insertid.
            if (temprowset.get( searchid ) == null )
            {
              foundid = false;
              System.out.println("not found searhid :"+searchid);
              break;

            }

          temprowset = (Map)temprowset.get( searchid );
            System.out.println("found searhid :"+searchid);


            System.out.println("insertTable :"+insertTable);
            System.out.println("SearchTable :"+SearchTable);
            System.out.println("LastSearchTable :"+LastSearchTable);
            System.out.println("searhid :"+searchid);
            System.out.println("insertid :"+insertid);


            LastSearchTable = SearchTable;

            // With ids a1, b1, insertTable B and insertid b1, the match on the second level stops
            // the walk and nothing is inserted.
            if( insertid.equals(searchid) && insertTable.equals(SearchTable) )
            {

                isduplicate = true;
                break;
            }



          }

        //Insert
        System.out.println("inserttable :"+inserttable);
        System.out.println("datatoInsert :"+datatoInsert);

        System.out.println("foundid check:"+foundid);

            // The new table map goes under insertTable, whichever table was missing, at the node
            // where the walk stopped.
            if( inserttable && !isduplicate ) {

                System.out.println("newtemprowset insertid :"+insertid);

                Map newtemprowset = new HashMap<String,Object>();
                // A new HashMap, so the stored record does not share its top-level map with the
                // caller's datatoInsert.
                newtemprowset.put( insertid ,new HashMap<String,Object>( datatoInsert ));

                temprowset.put( insertTable, newtemprowset );
            }
            else
            { if( !isduplicate )
              {
                System.out.println("default temprowset insertid:"+insertid);
                // When every level was found, the cursor is the last id's own map, so the record
                // lands there under insertid.
                if( searchid != null) { temprowset.put( insertid ,new HashMap<String,Object>( datatoInsert )); }
              }
            }





      System.out.println("return rowset :"+rowset);
      return rowset;


    }


    /**
     * Variant for a layout that starts with an id: rowset[ids[0]][table of
     * config[1]][ids[1]][table of config[2]]... At each level the table looked up is the next
     * level's, and after the last id it is insertTable. ids needs at least one entry even when
     * config is empty, and in that case the record is put straight into rowset.
     */
    public Map execute2( Map<String,Object> rowset, Map<String,Object> datatoInsert, String insertid, String insertTable, TableExpressions[] config, String[] ids ) throws IOException {

        int s = 0;
        TableExpressions tempconfig = null;
        TableExpressions tempconfig2 = null;
      Map temprowset = rowset;
      boolean foundid = false;
      boolean inserttable = false;
      boolean isduplicate = false;
      String SearchTable = null;
      String searchid = null;
      String LastSearchTable = "";

      int searchlevel = config.length;

        //Search Key
        searchid = ids[0];

          // Trace with config tables A, B, ids a1, b1 and insertTable C: pass 0 looks for B under
          // rowset[a1], moves into it and takes b1 as the next id, and pass 1 looks for C under
          // b1's map.
          for (s = 0; searchlevel > s; s++ ) {

          tempconfig = config[s];

            System.out.println("starting search ids["+s+"]searhid :"+searchid);

            // The table searched for is the one of the next level, and on the last level the
            // table inserted into
            if( searchlevel > s + 1 )
            {

              tempconfig2 = config[s + 1];
              SearchTable = tempconfig2.getTable();

            }
            else
              SearchTable = insertTable;


            // A missing id does not end the loop. Later passes repeat the same lookup, because
            // searchid only moves on after a find. The record then ends up beside the missing id,
            // under insertid.
            if (temprowset.get( searchid ) == null )
            { foundid = false;
              System.out.println("not found searhid :"+searchid);

            }
            else
            {
              foundid = true;
              temprowset = (Map)temprowset.get( searchid );
              System.out.println("found searhid :"+searchid);

            }



            System.out.println("insertTable :"+insertTable);
            System.out.println("SearchTable :"+SearchTable);
            System.out.println("LastSearchTable :"+LastSearchTable);
            System.out.println("searhid :"+searchid);
            System.out.println("insertid :"+insertid);


            if( foundid )
            {
              // In the trace, a missing C gets a new C map holding the record, and a present C
              // becomes the cursor, so the record is added to it under insertid after the loop.
              if( temprowset.get(SearchTable) == null)
              {
                inserttable = true;

                // This is to check duplicate table i.e. searchtable and lastsearchtable
                if( LastSearchTable.equals(SearchTable) )
                {
                  // With insertTable B in the trace, pass 1 also searches B, matches
                  // LastSearchTable, and a missing B means the record is dropped.
                  inserttable = false;
                  isduplicate = true;
                }
                break;
              }

              //Next Search ID
              temprowset = (Map)temprowset.get(SearchTable);
              if( searchlevel > s + 1 )
                searchid = ids[s + 1];
            }



            LastSearchTable = SearchTable;



          }

        //Insert
        System.out.println("inserttable :"+inserttable);
        System.out.println("datatoInsert :"+datatoInsert);

        System.out.println("foundid check:"+foundid);

            if( inserttable ) {

                System.out.println("newtemprowset insertid :"+insertid);

                // The new table map goes under insertTable at the node where the walk stopped.
                Map newtemprowset = new HashMap<String,Object>();
                newtemprowset.put( insertid ,new HashMap<String,Object>( datatoInsert ));

                temprowset.put( insertTable, newtemprowset );
            }
            else
            { if( !isduplicate )
              {
                System.out.println("default temprowset insertid:"+insertid);
                if( searchid != null) { temprowset.put( insertid ,new HashMap<String,Object>( datatoInsert )); }
              }
            }

      System.out.println("return rowset :"+rowset);
      return rowset;

    }

}
