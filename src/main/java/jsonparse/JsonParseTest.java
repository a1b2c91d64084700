/*
 * Parses a JSON array with json-simple and prints each element's keys, its first key and that
 * key's value, and the StockId inside its STOCKS object. It then returns the input unchanged.
 */
package jsonparse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonParseTest {
		
    public static String parse(String inputstr) 
    {
    	try {
	        JSONParser jsonParser = new JSONParser();
			JSONArray JSONArrayVal = (JSONArray) jsonParser.parse(inputstr);
	
			String stockId = null;
			String data_ = null;
			
			for(int i=0;i<JSONArrayVal.size();i++)
			{
				JSONObject jsonObject = (JSONObject) JSONArrayVal.get(i);
		
		        System.out.println("The " + i + " element of the key: "+ jsonObject.keySet());
		        
		        // An element with no keys makes next() throw NoSuchElementException, which is not
		        // caught and leaves the method.
		        Object firstkey = jsonObject.keySet().iterator().next();
		        System.out.println("The " + i + " element of the firstkey key: "+ firstkey);
		        System.out.println("The " + i + " element of the array: "+ jsonObject.get(firstkey));
		        // A missing STOCKS key gives null here, and the NullPointerException is caught
		        // below.
		        data_ = jsonObject.get("STOCKS").toString();
		        
		        JSONObject jsonObject2 = (JSONObject) jsonObject.get("STOCKS");
		        System.out.println("The " + i + " element of the StockId: "+ jsonObject2.get("StockId"));
		        stockId = (String) jsonObject2.get("StockId");  
			}
	        // Only the last element's values reach these lines; an empty array prints null for
	        // both.
	        System.out.println("The data_: "+ data_);
	        System.out.println("The CustomerId : "+ stockId);
    	} catch (ParseException ex) {
    	     ex.printStackTrace();
    	} catch (NullPointerException ex) {
   	     ex.printStackTrace();
        } 
        return inputstr;
      }
    }
