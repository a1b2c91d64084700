/*
 * Turns a joined JSON document into one HTTP request per record and, when a stream is given,
 * appends each response to that stream. processHttp gets the joined object from GenJsonJoin and
 * takes the array under its first key as the parent records. It wraps them in an iterator that
 * yields, for each parent and each configured data source, the parent's target key values, then
 * the source name, then that source's data as text. ingest consumes the iterator on the calling
 * thread, builds a JSON or XML payload from the last value of each row, and sends it as GET or
 * POST with optional basic authentication. It then converts the response between JSON and XML to
 * match the target format before writing it. processGet fills [token] placeholders in GET URLs
 * from the record, while processHttpLight sends the whole joined document once as a form field.
 */
package service;

import com.datastax.driver.core.ResultSet;
import com.google.common.io.CountingOutputStream;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;

import hashToJson.join.GenJsonJoin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

import utils.utils_2;

/**
 * Sends joined JSON records to an HTTP endpoint and optionally writes the
 * responses to an output stream.
 */
public class HttpBulkLoader {

    private static Logger theLogger = Logger.getLogger(HttpBulkLoader.class.getName()); 


    /**
     * Total number of threads
     */
    private final int threads;
    private final String[] contactHosts;

    /**
     * Prepares a <code>HttpBulkLoader</code> using a configurable number
     * of threads.
     *
     * @param threads     Number of threads.
     * @param contactHosts Target hosts.
     */
    public HttpBulkLoader(int threads, String... contactHosts) {
        this.threads = threads;
        this.contactHosts = contactHosts;
    }

    /**
     * Callback for a Cassandra driver ResultSet future: success is ignored and any failure is
     * rethrown wrapped in a RuntimeException on the thread that runs the callback.
     */
    public static class IngestCallback implements FutureCallback<ResultSet> {
        @Override
        public void onSuccess(ResultSet result) {
            // Nothing to do
        }

        @Override
        public void onFailure(Throwable t) {
            // Simply propagate
            throw new RuntimeException(t);
        }
    }

    /**
     * Sends the data provided by the given Iterator of Object[] values
     * to the target URL, one request per record.
     *
     * @param boundItemsIterator An Iterator that provides the record values.
     * @throws InterruptedException 
     */
    public void ingest(Iterator<Object[]> boundItemsIterator, String targetusername, String targetpassword, String targeturl, String targethttpmethod, String targetdataformat, String targetrootelement, String ddsfirstkey, CountingOutputStream restresponsefilelocFileCountStream, String restresponsefileformat, int startingNestingLevel) throws InterruptedException {

    	theLogger.info("The targetusername:"+ targetusername+":");
    	theLogger.info("The targetpassword:****:");
    	if (targetrootelement == null  ){
    		targetrootelement="message";
    	}
    	
    	// One client serves every request of this call, and each request runs synchronously
    	// through call.execute(), so records are sent one at a time in iterator order.
    	OkHttpClient client = new OkHttpClient();
    	
        // The pool size comes from threads; getExitingExecutorService gives it daemon threads and
        // a shutdown hook, and the pool is shut down and awaited after the loop.
        ExecutorService executor = MoreExecutors.getExitingExecutorService(
                (ThreadPoolExecutor) Executors.newFixedThreadPool(threads)
                );

        // Iterate through all records and send the last value of each one
        while (boundItemsIterator.hasNext()) {

        	// Rows from processHttp hold the target key values, then the data source name, then
        	// that source's data text; only the last element is sent.
        	Object[] ObjectArray = boundItemsIterator.next();
        	  
           	JSONArray jsonArray = new JSONArray();
           	String requestPayload = null;
 			MediaType requestContentType = null;
          	String keyvalue = null; 
         	for (int i = 0; i < ObjectArray.length; i++) {            	        
        		theLogger.info("ObjectArray :" + ObjectArray[i]);
        		theLogger.info("i :" + i);
        		if (i == 0) {
              		// The wrapper key is always ddsfirstkey, the joined object's first key, not a
              		// value taken from the row itself.
              		keyvalue = ddsfirstkey; 
        			theLogger.info("keyvalue where i == 0 :" + keyvalue);
        		}
            	theLogger.info("keyvalue :" + keyvalue);
               	if (i == (ObjectArray.length - 1)) {	
                	
               		JSONObject json = null;
                	
               		// Formats are matched by substring of the upper-cased value, so
               		// targetdataformat must not be null and "ROOT_XML" both wraps and converts.
               		// For example, {"a":1} is sent as {"<ddsfirstkey>":{"a":1}}. The last element
               		// must be JSON object text: array text throws JSONException, which is printed
               		// like a failed request, and the next record is sent.
               		try {
               		if((targetdataformat.toUpperCase()).contains("ROOT") ) {
               			
               			JSONObject jsontemp = new JSONObject(ObjectArray[i].toString());
               			json = new JSONObject();
               			json.put(keyvalue, jsontemp);
               		} else {
               			json = new JSONObject(ObjectArray[i].toString());
               		}
                	if((targetdataformat.toUpperCase()).contains("XML")) {
                		// XML.toString writes one element per key with no enclosing root, so with
                		// ROOT the first key becomes the root: {"k":{"a":1}} is sent as
                		// <k><a>1</a></k>.
                		requestPayload  = XML.toString(json);
   	    				requestContentType = MediaType.parse("application/xml; charset=utf-8");
                	} else {
                		requestPayload = json.toString();
                 		requestContentType = MediaType.parse("application/json; charset=utf-8");
                	}
                    theLogger.info("requestPayload :" + requestPayload);
					 
					RequestBody body = RequestBody.create(requestPayload, requestContentType);
					
                 	theLogger.info("targethttpmethod :" + targethttpmethod);           
					Request request;
					// Any method containing GET, in any case, sends a bodyless GET whose URL has
					// its [token] placeholders filled from this record; every other method is sent
					// as POST with the payload.
					if((targethttpmethod.toUpperCase()).contains("GET") ) {
					String requestUrl = processGet(targeturl, json);
                     theLogger.info("targeturl :" + requestUrl);
					request = new Request.Builder()
							.url(requestUrl)
							.build();

					} else {
					request = new Request.Builder()
						.addHeader("Content-Type", "application/json")
			            .url(targeturl)
			            .post(body)
			            .build();
					}
					// Credentials, where given, go with each request as basic authentication
					if (targetusername != null && targetpassword != null) request = request.newBuilder().header("Authorization", Credentials.basic(targetusername, targetpassword)).build();
					// execute() blocks until the response arrives. An IOException or any other
					// exception thrown for this row is printed by the catch blocks below, and the
					// loop moves on to the next row.
					Call call = client.newCall(request);
						Response response = call.execute();
						// string() reads the whole body into memory and closes it, which releases
						// the connection.
						String responseOutput = response.body().string();
						theLogger.debug("Calling ingest httpUrl response.body().string():"+responseOutput );						
						// A JSON target that gets a non-JSON reply treats the reply as XML; for
						// example, <r><a>1</a></r> becomes {"r":{"a":1}}.
						if((targetdataformat.toUpperCase()).contains("JSON") && !utils_2.INSTANCE.isJSONValid(responseOutput) ) { 
							responseOutput = XML.toJSONObject(responseOutput).toString();
						} 

						// An XML target that gets a JSON reply turns it into XML, so the written
						// output matches the request format.
						if((targetdataformat.toUpperCase()).contains("XML")  && utils_2.INSTANCE.isJSONValid(responseOutput) ) { 
							JSONObject jsontemp = new JSONObject(responseOutput);
							responseOutput = (XML.toString(jsontemp));
						}
						
			        	// With a null stream, responses are only logged at debug level.
			        	if (restresponsefilelocFileCountStream != null) {
			        		// XML responses requested as CSV are converted before writing
			        		if ( (restresponsefileformat!= null ) && (restresponsefileformat.toUpperCase()).contains("CSV") && 		        			
			        				(targetdataformat.toUpperCase()).contains("XML")  ) {
			        			InputStream in = new ByteArrayInputStream(responseOutput.getBytes(Charset.defaultCharset()));
			            		// The byte count so far decides the CSV header: only a stream with
			            		// nothing written yet gets one, so the header appears once at the
			            		// top of the file.
			            		long streamcount = restresponsefilelocFileCountStream.getCount();
			            		theLogger.debug("streamcount:" + streamcount );  
			            		boolean addheader = false;
			            		if (streamcount == 0){
			            			addheader = true;
			            		}
			        			// startingNestingLevel is passed through unchanged to the
			        			// converter.
			        			String xmlResponseOutput = utils_2.converttoString(in, startingNestingLevel, addheader);
					               byte[] strToBytes = xmlResponseOutput.getBytes();
					               restresponsefilelocFileCountStream.write(strToBytes);
					               in.close();
			        		}
			        		else {
				               // getBytes() uses the platform default charset, the same one used
				               // for the CSV input above.
				               byte[] strToBytes = responseOutput.getBytes();
				               restresponsefilelocFileCountStream.write(strToBytes);
			        		}
			        	}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
               	}
         	}
        	
        }
  	
     
        // Waiting for Long.MAX_VALUE nanoseconds has no practical limit; an interrupt during the
        // wait is swallowed, so ingest returns normally.
        executor.shutdown();

        try {
    	        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ignore) {
        }
    
    }

    /**
     * Replaces each [token] in the URL with the matching value from the JSON record.
     */
    static String processGet(String targeturl, JSONObject json ){
    	
    	String tempString = "";
    	
    	// The reluctant group takes the shortest text between brackets, so "/u/[id]/o/[ord]"
    	// yields the tokens id and then ord.
    	Pattern p = Pattern.compile("\\[(.*?)\\]");
    	Matcher m = p.matcher(targeturl);

    	while(m.find()) {
    	    String token = m.group( 1 );
    	    theLogger.debug("The token:" + token + ":" );
    	    // getString throws JSONException when the record has no such key, and that exception
    	    // is caught by ingest.
    	    tempString = json.getString(token);
    	    theLogger.debug("The tempString:" + tempString + ":" );
    	    // Every occurrence of the placeholder is replaced. The matcher keeps scanning the
    	    // original URL, so text inserted by a value is never scanned again. Values go in as
    	    // they are, with no encoding.
    	    String tempTargeturl = targeturl.replace("[" + token + "]",tempString);
    	    theLogger.debug("The tempTargeturl:" + tempTargeturl + ":" );
    	    targeturl = tempTargeturl;
    	    
      	}
    	theLogger.debug("The final targeturl:" + targeturl + ":" );
    	return targeturl;
    	
    }    
    /**
     * Sends the whole joined document in a single request rather than one request per record. An
     * empty data map sends nothing.
     */
    public static void processHttpLight(Map data, String targeturl, String targetdataformat, String targetdbusername, String targetdbpassword, String targethttpmethod, String[] targetkeys, int BulkLoaderthreads, Map setdatasourcesMap, Map setaliasesMap, Map setkeyvaluepairsMap, String mode, boolean flag) throws InterruptedException, SQLException, IOException, Exception{

        theLogger.debug("The data: " + data);
        if (!data.isEmpty()){
            net.sf.json.JSONObject ddsjsonObject= GenJsonJoin.INSTANCE.executeJSON(data, setaliasesMap, setkeyvaluepairsMap);
            // The result is discarded, but the call still throws NoSuchElementException when the
            // joined object has no keys.
            ddsjsonObject.keySet().iterator().next();
            String jsonString = ddsjsonObject.toString();
            
            if (mode != null){
            	theLogger.debug("The mode:" + mode + ":" );
                        	
            	if (mode.startsWith("testjson")){
            		theLogger.info("Mode jsonString: " + jsonString); 
            		   
            	}
        	
            } 
          	theLogger.info("JsonString: " + jsonString);
          	
			OkHttpClient client = new OkHttpClient();
			
			// The JSON text is form-encoded under the field name message.
			RequestBody body = new FormBody.Builder()
					.add("message", jsonString)
					.build();

 			Request request;
	 		// A method containing GET sends a GET, which carries no body.
	 		if((targethttpmethod.toUpperCase()).contains("GET") ) {
	 			request = new Request.Builder()
	                    .url(targeturl)
	                    .build();
	
	 			} else {
	  			request = new Request.Builder()
  						.addHeader("Content-Type", "application/json")
			            .url(targeturl)
			            .post(body)
			            .build();			 		}
			if (targetdbusername != null && targetdbpassword != null) request = request.newBuilder().header("Authorization", Credentials.basic(targetdbusername, targetdbpassword)).build();
			Call call = client.newCall(request);
			Response response = call.execute();
			// The response is closed without reading its body, which releases the connection.
			response.close();

        }
        
    }
    

    /**
     * Empty data sends nothing. When exitproc is set, the JVM exits with status 0 after sending,
     * or at once when data is empty; otherwise the method returns.
     */
    public static void processHttp(Map data, String targeturl, String targetdbusername, String targetdbpassword, String targethttpmethod, String targetdataformat, String targetrootelement, String[] targetkeys, int BulkLoaderthreads, Map setdatasourcesMap, Map setaliasesMap, Map setkeyvaluepairsMap, CountingOutputStream restresponsefilelocFileCountStream, String restresponsefileformat, int startingNestingLevel,String mode, boolean exitproc) throws InterruptedException, SQLException, IOException, Exception{

        theLogger.debug("The data: " + data);
        if (!data.isEmpty()){
            
            net.sf.json.JSONObject ddsjsonObject= GenJsonJoin.INSTANCE.executeJSON(data, setaliasesMap, setkeyvaluepairsMap);
            // The first key in the joined object's key set names the parent array, and ingest also
            // uses it as the wrapper key.
            Object ddsfirstkey = ddsjsonObject.keySet().iterator().next();
            String jsonString = ddsjsonObject.toString();
            
            theLogger.debug("The ddsfirstkey: " + ddsfirstkey);            
            
            
            if (mode != null){
            	theLogger.debug("The mode:" + mode + ":" );
                        	
            	if (mode.startsWith("testjson")){
            		theLogger.info("Mode jsonString: " + jsonString);   
            	}
        	
            } 

            // For each parent record, yields the target key values,
            // the data source name and the data of that source
                Iterator<Object[]> rows = new Iterator<Object[]>() {
            	
            	String targetdbkeyval;
            	String targetkey;
            	String data_;
                String ds_;
                String keyds_;
                Object[] retobj;
                net.sf.json.JSONObject jsonObject;
            	// The value under the first key must be a JSON array, or this cast throws
            	// ClassCastException while the iterator is being built.
            	net.sf.json.JSONArray jsonArray1=(net.sf.json.JSONArray) ddsjsonObject.get(ddsfirstkey);
		        int childsize = setdatasourcesMap.size();
		        int parentsize = jsonArray1.size();
		        int parentArrayi =0;
	            int childArrayi = 0;
		        Iterator it = setdatasourcesMap.keySet().iterator();

                @Override
                public boolean hasNext() {
            		// An empty parent array makes hasNext false at once, so nothing is sent.
            		if (parentArrayi==0) {
        				theLogger.debug("The jsonString1: " + jsonString);            			
            		}
                	// One row is produced per parent record and data source.
                	return parentsize != parentArrayi;  
                }

                @Override
                public Object[] next() {
                	List<Object> objlist = new ArrayList<Object>();
                	jsonObject = (net.sf.json.JSONObject) jsonArray1.get(parentArrayi);	
                	// Each parent takes every data source in turn. For example, sources
                	// {a:"top_", b:"orders"} with two parents give top_, orders, top_, orders. An
                	// empty map throws NoSuchElementException on the first row.
                	if (ds_ == null) {
	                	keyds_ = (String) (it.next());
	                	ds_ = (String) setdatasourcesMap.get(keyds_);  
	                	childArrayi++;
                	} else {
	                	childArrayi++;
		                // A fresh key iterator after each parent keeps this branch supplied; for
		                // example, with sources a and b, the calls take a, b, then a again.
		                if (it.hasNext()){
		                	keyds_ = (String) (it.next());
		                	ds_ = (String) setdatasourcesMap.get(keyds_);	
		                } 
                	}
                	net.sf.json.JSONObject childdata = null;
                	net.sf.json.JSONArray childdataar = null;
                	if (ds_.equals("top_")){
                		theLogger.debug("The top_ jsonObject: " + jsonObject);                		             		
                		data_ = jsonObject.toString();
                		
             		} else {       
                		// A source field may be an array or an object. A missing field returns
                		// null and throws NullPointerException out of next(), which ends ingest.
                		if (jsonObject.get(ds_) instanceof net.sf.json.JSONArray) {
	                		childdataar = (net.sf.json.JSONArray) jsonObject.get(ds_);
	                		data_ = childdataar.toString();	                		
	
	                	} else {
	                		childdata = (net.sf.json.JSONObject) jsonObject.get(ds_);
	                		data_ = childdata.toString();	                		
	                	}
             			
             		}
                	// After the last data source the next parent starts again from the first
                	if (childArrayi == childsize) {
                		parentArrayi++;
                		childArrayi=0;
                		it = setdatasourcesMap.keySet().iterator();
                	}
                	for(int tkc=0; targetkeys.length > tkc; tkc++) {
                    	targetkey = targetkeys[tkc];

                    	// Each key value is cast to String, so a non-string value throws
                    	// ClassCastException, and a missing key adds null.
                    	targetdbkeyval = (String) jsonObject.get(targetkey);
                    	objlist.add(targetdbkeyval);
                	}

    				objlist.add(ds_);
    				objlist.add(data_);
                	// For example, targetkeys {"id"} and source orders give [idValue, "orders",
                	// "[...orders of that parent...]"].
                	retobj = objlist.toArray();
                	return retobj;
                	
                }                
            };

            // Launch ingestion
            (new HttpBulkLoader(BulkLoaderthreads, targeturl)).ingest(rows, targetdbusername, targetdbpassword, targeturl, targethttpmethod, targetdataformat, targetrootelement, (String) ddsfirstkey, restresponsefilelocFileCountStream, restresponsefileformat, startingNestingLevel);

            // System.exit runs only after ingest has returned, so every row has been sent by then.
            if (exitproc){
          	  System.exit(0);
            }			  

        } else {
         	  if (exitproc){
            	  System.exit(0);
              }	            	
        }
        
    }

}
