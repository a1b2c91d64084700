/*
 * Publishes joined JSON records to a Kafka topic through a producer with String keys and values.
 * Both processKafka overloads build the joined document with GenJsonJoin and use targeturl as the
 * broker list. The overload without exitproc sends a single message: the first parent record,
 * keyed by the value of the last target key. The overload with exitproc builds a row iterator with
 * one row per parent record and data source. ingest then sends each row's last value under its
 * first value as key, flushing after every send and closing the producer at the end.
 */
package service;

import com.datastax.driver.core.ResultSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;

import hashToJson.join.GenJsonJoin;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;

/**
 * Sends joined JSON records to a Kafka topic.
 */
public class KafkaBulkLoader {

    private static Logger theLogger = Logger.getLogger(KafkaBulkLoader.class.getName()); 


    /**
     * Total number of threads
     */
    private final int threads;
    private final String[] contactHosts;

    /**
     * Prepares a <code>KafkaBulkLoader</code> using a configurable number
     * of threads.
     *
     * @param threads     Number of threads.
     * @param contactHosts Kafka hosts.
     */
    public KafkaBulkLoader(int threads, String... contactHosts)  {

        this.threads = threads;

        this.contactHosts = contactHosts;
    }

    /**
     * Callback for a Cassandra driver ResultSet future: success is ignored and any failure is
     * rethrown wrapped in a RuntimeException.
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
     * Sends the data provided by the given Iterator of Objects[] to
     * the target topic, one record per item.
     * It is generally a job of the caller to produce such an 
     * Iterator<Object[]> as required by given parameters. 
     *
     * @param boundItemsIterator An Iterator that provides the record values.
     * @throws InterruptedException 
     */
    public void ingest(Iterator<Object[]> boundItemsIterator, String targetusername, String targetpassword, Properties properties, String targettopic) throws InterruptedException {

    	theLogger.info("The targetusername:"+ targetusername+":");
    	theLogger.info("The targetpassword:****:");
    	// At least one contact host is needed, or this throws ArrayIndexOutOfBoundsException;
    	// processKafka passes targeturl as the only one.
    	theLogger.info("The contactHosts:"+ contactHosts[0]+":");
    	
    	// The producer is created per ingest call and is closed after the wait below, whether or
    	// not that wait is interrupted.
    	KafkaProducer<String, String> kafkaProducer= new KafkaProducer<String, String>(properties);

        ExecutorService executor = MoreExecutors.getExitingExecutorService(
                (ThreadPoolExecutor) Executors.newFixedThreadPool(threads)
                );


        // Iterate through all records; the first value is the key, the last the message
        while (boundItemsIterator.hasNext()) {
        	
        	Object[] ObjectArray = boundItemsIterator.next();
         	String keyvalue = null; 

        	for (int i = 0; i < ObjectArray.length; i++) {            	
        		
        		theLogger.info("ObjectArray :" + ObjectArray[i]);
            	if (i == 0) {
            		// The first value must be a String; a null first value throws
            		// NullPointerException here. With no target keys, the first value is the data
            		// source name.
            		keyvalue = new String((String) ObjectArray[i]); 
            	}
               	if (i == (ObjectArray.length - 1)) {	

               		// The message value is the row's last element, which for processKafka rows is
               		// the data source's JSON text.
               		kafkaProducer.send(new ProducerRecord(targettopic, keyvalue, ObjectArray[i]));
               		// flush blocks until this record's send completes, so records are sent one at
               		// a time in iterator order.
               		kafkaProducer.flush();

                }
            }

        }

        executor.shutdown();


        try {
	        // The wait has no practical limit, and the producer is closed on both outcomes.
	        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            kafkaProducer.close();
            	
        } catch (InterruptedException ignore) {
        	kafkaProducer.close();
        }

    }


    
    /**
     * Sends one message per call, built from the first parent record only. An empty data map sends
     * nothing. This overload does not read setdatasourcesMap.
     */
    public static void processKafka(Map data, String targeturl, String targetdbusername, String targetdbpassword, String targettopic, String[] targetkeys, int BulkLoaderthreads, Map setdatasourcesMap, Map setaliasesMap, Map setkeyvaluepairsMap, String mode) throws InterruptedException, SQLException, IOException, Exception{

        theLogger.debug("The data: " + data);
        if (!data.isEmpty()){
            net.sf.json.JSONArray jsonArray1 = null;
            String targetdbkeyval = null;
            String targetkey = null;
            net.sf.json.JSONObject jsonObject= GenJsonJoin.INSTANCE.executeJSON(data, setaliasesMap, setkeyvaluepairsMap);
            Object ddsfirstkey = jsonObject.keySet().iterator().next();
            
            if (mode != null){
            	theLogger.debug("The mode:" + mode + ":" );
                        	
            	if (mode.startsWith("testjson")){
            		theLogger.info("Mode jsonString: " + jsonObject.toString());   
            	}
        	
            } 
            
    			Properties properties = new Properties();
    			// The broker list is targeturl as given, such as host1:9092,host2:9092.
    			properties.put("bootstrap.servers", targeturl);
    			properties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    			properties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    	    	KafkaProducer<String, String> kafkaProducer= new KafkaProducer<String, String>(properties);
            
                for(int tkc=0; targetkeys.length > tkc; tkc++) {
                	targetkey = targetkeys[tkc];
                	theLogger.info("ddsfirstkey: " + ddsfirstkey);
                	theLogger.info("targetkey: " + targetkey);
                	// The array is taken from the joined object once; after that jsonObject is its
                	// first record. Only the first record of the array is used
                	if (tkc == 0) jsonArray1=(net.sf.json.JSONArray) jsonObject.get(ddsfirstkey);
                	// The loop breaks after its first element. If the array is empty, jsonObject
                	// stays the whole joined object.
                	for (int i = 0; i < jsonArray1.size(); i++) {
                		jsonObject = jsonArray1.getJSONObject(i);	
                		break;
                    }
                	// Each pass overwrites the key, so only the last target key's value is used.
                	// With no target keys, the key stays null and the whole joined object is sent.
                	targetdbkeyval = (String) jsonObject.get(targetkey);
                	
                }
                theLogger.info("targetdbkeyval: " + targetdbkeyval);           	           
                theLogger.info("JsonString: " + jsonObject.toString());

                // send is asynchronous; flush waits for it to finish before close releases the
                // producer.
                kafkaProducer.send(new ProducerRecord<String, String>( targettopic, targetdbkeyval, jsonObject.toString()));		
                kafkaProducer.flush();                
                kafkaProducer.close();
            
        } 
        
    }
    
    /**
     * Streams every parent record as its own message for each data source, using the row iterator
     * and ingest.
     */
    public static void processKafka(Map data, String targeturl, String targetdbusername, String targetdbpassword, String targettopic, String[] targetkeys, int BulkLoaderthreads, Map setdatasourcesMap, Map setaliasesMap, Map setkeyvaluepairsMap, String mode, boolean exitproc) throws InterruptedException, SQLException, IOException, Exception{

        // Empty data sends nothing. When exitproc is set, the JVM exits with status 0 after ingest
        // returns, or at once when data is empty.
        theLogger.debug("The data: " + data);
        if (!data.isEmpty()){
            
            net.sf.json.JSONObject ddsjsonObject= GenJsonJoin.INSTANCE.executeJSON(data, setaliasesMap, setkeyvaluepairsMap);
            Object ddsfirstkey = ddsjsonObject.keySet().iterator().next();
            String jsonString = ddsjsonObject.toString();
            
            theLogger.debug("The ddsfirstkey: " + ddsfirstkey);            
            
            
            if (mode != null){
            	theLogger.debug("The mode:" + mode + ":" );
                        	
            	if (mode.startsWith("testjson")){
            		theLogger.info("Mode jsonString: " + jsonString);   
            	}
        	
            } 

            
			// The producer itself is created in ingest from these properties, with keys and values
			// serialized as strings.
			Properties properties = new Properties();
			properties.put("bootstrap.servers", targeturl);
			properties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			properties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            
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
            	// Works like the row iterator in processHttp: the first key's value must be a JSON
            	// array, and each parent takes every data source in turn.
            	net.sf.json.JSONArray jsonArray1=(net.sf.json.JSONArray) ddsjsonObject.get(ddsfirstkey);
		        int childsize = setdatasourcesMap.size();
		        int parentsize = jsonArray1.size();
		        int parentArrayi =0;
	            int childArrayi = 0;
		        Iterator it = setdatasourcesMap.keySet().iterator();

                @Override
                public boolean hasNext() {
            		if (parentArrayi==0) {
        				theLogger.debug("The jsonString1: " + jsonString);            			
            		}
                	// Rows end after the last parent has gone through all sources; an empty parent
                	// array yields no rows.
                	return parentsize != parentArrayi;  
                }

                @Override
                public Object[] next() {
                	List<Object> objlist = new ArrayList<Object>();
                	jsonObject = (net.sf.json.JSONObject) jsonArray1.get(parentArrayi);	
                	// An empty source map throws NoSuchElementException on the first row.
                	if (ds_ == null) {
	                	keyds_ = (String) (it.next());
	                	ds_ = (String) setdatasourcesMap.get(keyds_);  
	                	childArrayi++;
                	} else {
	                	childArrayi++;
		                if (it.hasNext()){
		                	keyds_ = (String) (it.next());
		                	ds_ = (String) setdatasourcesMap.get(keyds_);	
		                } 
                	}
                	net.sf.json.JSONObject childdata = null;
                	net.sf.json.JSONArray childdataar = null;
                	// top_ sends the whole parent record; any other name sends that field, and a
                	// missing field throws NullPointerException out of next().
                	if (ds_.equals("top_")){
                		theLogger.debug("The top_ jsonObject: " + jsonObject);                		             		
                		data_ = jsonObject.toString();
                		
             		} else {       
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
	                    	// A non-string key value throws ClassCastException; the first key's
	                    	// value becomes the Kafka key in ingest.
	                    	targetdbkeyval = (String) jsonObject.get(targetkey);
	                    	objlist.add(targetdbkeyval);
                	}
   
    					objlist.add(ds_);
    					objlist.add(data_);
           
                	retobj = objlist.toArray();
                	return retobj;
                	
                }                
            };
            // Launch ingestion
            (new KafkaBulkLoader(BulkLoaderthreads, targeturl)).ingest(rows, targetdbusername, targetdbpassword, properties, targettopic);
            // Exiting here happens only after ingest has flushed and closed the producer.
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
