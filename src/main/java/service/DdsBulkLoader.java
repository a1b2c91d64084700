package service;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import hashToJson.join.GenJsonJoin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * Writes rows through the DataStax driver, sending one asynchronous prepared insert per row.
 */
public class DdsBulkLoader {

  private static Logger theLogger  = Logger.getLogger(DdsBulkLoader.class.getName());

  private static final int MAX_IN_FLIGHT = 256;

  private final int threads;
  private final String[] contactHosts;

  public DdsBulkLoader(int threads, String... contactHosts) {
    this.threads = threads;
    this.contactHosts = contactHosts;
  }

  /**
   * A failure is kept, so the remaining rows are still sent and ingest then throws it.
   */
  public static class IngestCallback implements FutureCallback<ResultSet> {
    volatile Throwable failure;

    public void onSuccess(ResultSet result) {
    }

    public void onFailure(Throwable t) {
      failure = t;
    }
  }

  public void ingest(Iterator<Object[]> boundItemsIterator, String insertCQL, String targetusername, String targetpassword, Cluster cluster)
      throws InterruptedException {

    theLogger.info("The targetusername:"+targetusername+":");
    // contactHosts must hold at least one entry. It is only logged here, and the session comes
    // from the cluster passed in.
    theLogger.info("The contactHosts:"+contactHosts[0]+":");
    theLogger.info("The insertCQL: "+insertCQL);
    Session session = cluster.newSession();

    // Guava's exiting executor uses daemon threads, so this pool does not keep the JVM alive. The
    // callbacks run on it.
    ExecutorService executor = MoreExecutors.getExitingExecutorService(
        (ThreadPoolExecutor)Executors.newFixedThreadPool(threads));

    PreparedStatement statement = session.prepare(insertCQL);

    // At most MAX_IN_FLIGHT inserts wait for an answer at once, so the driver's pool never turns
    // one away, and every insert has been answered before the executor is shut down.
    Semaphore inFlight = new Semaphore(MAX_IN_FLIGHT);
    IngestCallback callback = new IngestCallback();
    while (boundItemsIterator.hasNext()) {
      BoundStatement boundStatement = statement.bind(boundItemsIterator.next());
      inFlight.acquire();
      ResultSetFuture future = session.executeAsync(boundStatement);
      Futures.addCallback(future, callback, executor);
      future.addListener(inFlight::release, MoreExecutors.directExecutor());
    }
    inFlight.acquire(MAX_IN_FLIGHT);

    executor.shutdown();
    // On success only the session is closed, and the cluster stays with the caller. On
    // interruption the cluster is closed as well, and the interrupt is not passed on. A failed
    // insert is thrown after that.
    try {
      // Long.MAX_VALUE nanoseconds is about 292 years, so this waits without a practical limit.
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
      session.close();
    }catch(InterruptedException e) {
    	 session.close();
    	 cluster.close();
    }
    if (callback.failure != null) throw new RuntimeException(callback.failure);
  }

  /**
   * Converts data to JSON and loads one row per element of the array under its first key. Empty
   * data loads nothing. With exitproc set, the JVM exits afterwards in both cases.
   */
  public static void processDDS(Map data, String targeturl, String targetdbusername, String targetdbpassword, String targettable, Cluster cluster, String[] targetkeys,int BulkLoaderthreads, Map setdatasourcesMap, Map setaliasesMap, Map setkeyvaluepairsMap , String mode, boolean exitproc) throws InterruptedException, SQLException, IOException, Exception {

    if ( !data.isEmpty() )
    {
      JSONObject ddsjsonObject = GenJsonJoin.INSTANCE.executeJSON(data, setaliasesMap, setkeyvaluepairsMap);
      // The value under the first key must be a JSONArray, and it is the only part that is loaded.
      Object ddsfirstkey = ddsjsonObject.keySet().iterator().next();

      if (mode != null) {
              theLogger.debug("The mode:"+mode+":");
              if (mode.startsWith("testjson"))
              {
                  theLogger.info("Mode jsonString: " + ddsjsonObject.toString());
              }
          }


      // For targetkeys {k1, k2} this gives INSERT INTO t (k1,k2,ds_,data_) VALUES (?,?,?,?).
      // next() binds values in the same order.
      StringBuilder insertintofields = new StringBuilder("INSERT INTO " + targettable + " (");
      StringBuilder insertintovalues = new StringBuilder(") VALUES (");

      for (int tkc = 0; targetkeys.length > tkc; tkc++) {
              String targetkey = targetkeys[tkc];
          insertintofields.append(targetkey + ",");
          insertintovalues.append("?,");
      }
      insertintofields.append("ds_,");
      insertintovalues.append("?,");
      insertintofields.append("data_");
      insertintovalues.append("?");


        // One row per element of the first JSON array: target key values, data source name and data
        Iterator<Object[]> rows = new Iterator<Object[]>() {

        String targetdbkeyval;
        String data_;
        String ds_;
        String keyds_;
        Object[] retobj;
        JSONObject jsonObject;

        JSONArray jsonArray1 = (JSONArray)ddsjsonObject.get(ddsfirstkey);
        int childsize = setdatasourcesMap.size();
        int parentsize = jsonArray1.size();
        int parentArrayi = 0;
        int childArrayi = 0;

        Iterator it = setdatasourcesMap.keySet().iterator();


        public boolean hasNext() {
          return (parentsize != parentArrayi);
        }

        public Object[] next() {

          List<Object> objlist = new ArrayList<Object>();
          jsonObject = (JSONObject) jsonArray1.get(parentArrayi);

          // Each element gives one row for each data source in turn: with sources a and b and
          // two elements, the rows get a, b, a, b. An empty setdatasourcesMap fails on the first
          // row.
          if (ds_ == null )
          {
            keyds_ = (String)it.next();
            ds_ = (String)setdatasourcesMap.get(keyds_);
            childArrayi++;
          }
          else
          {
              childArrayi++;

              if (it.hasNext())
              {
                keyds_ = (String)it.next();
                  ds_ = (String)setdatasourcesMap.get(keyds_);
              }
          }

          JSONObject childdata = null;
          JSONArray childdataar = null;

          // The value top_ stores the whole element. Any other value names a field of the element,
          // which is serialised whether it is an array or an object.
          if (ds_.equals("top_"))
          {
            data_ = jsonObject.toString();
          }
          else
          {
              if (jsonObject.get(ds_) instanceof JSONArray) {
                  childdataar = (JSONArray) jsonObject.get(ds_);
                  data_ = childdataar.toString();
              } else {
                  childdata = (JSONObject) jsonObject.get(ds_);
                  data_ = childdata.toString();
              }
          }

          // After the last data source the next element starts again from the first
          if (childArrayi == childsize)
          {
            parentArrayi++;
            childArrayi = 0;
            it = setdatasourcesMap.keySet().iterator();
          }


          for (int tkc = 0; targetkeys.length > tkc; tkc++) {
            String targetkey = targetkeys[tkc];
              // Each target key must name a string field of the element.
              targetdbkeyval = (String)jsonObject.get(targetkey);
            objlist.add(targetdbkeyval);
          }

          objlist.add(ds_);
          objlist.add(data_);

          retobj = objlist.toArray();

          return retobj;
        }
      };


          // targeturl becomes the only contact host, which ingest only logs.
          new DdsBulkLoader(BulkLoaderthreads, targeturl).ingest(rows, insertintofields.toString() + insertintovalues.toString() + ")", targetdbusername, targetdbpassword, cluster);

          if ( exitproc ) System.exit(0);

      } else  { if ( exitproc ) System.exit(0); }



    }

}
