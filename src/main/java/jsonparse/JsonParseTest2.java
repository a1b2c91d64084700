package jsonparse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JsonParseTest2 {
	
/**
 * Expects an array of objects whose first key holds an array of objects with StockId, and always
 * returns inputstr unchanged.
 */
public static String parse(String inputstr) 
{
	try {		
		JSONArray jsonArray1 = JSONArray.fromObject(inputstr);
		String stockId = null;
		String data_ = null;
		
		for(int i=0;i<jsonArray1.size();i++)
		{
			JSONObject jsonObject = (JSONObject) jsonArray1.get(i);

			System.out.println("The " + i + " element of the key: "+ jsonObject.keySet());
	        
	        // An empty object throws NoSuchElementException, which is not caught here.
	        Object firstkey = jsonObject.keySet().iterator().next();
	        System.out.println("The " + i + " element of the firstkey key: "+ firstkey);
	        System.out.println("The " + i + " element of the array: "+ jsonObject.get(firstkey));

			// This jsonArray2 looks like this [{"StockId":"<External ID>"},{"StockId":"<External ID>"}] 
	        JSONArray jsonArray2 = (JSONArray) jsonObject.get(firstkey);

			// data_ and stockId are overwritten for each entry, which is why both are printed
			// inside the loop.
			for (int j = 0; j< jsonArray2.size(); j++) {
				// This jsonObject2 looks like this {"StockId":"<External Id>"}  
		        JSONObject jsonObject2 = (JSONObject) jsonArray2.get(j);

				data_ = jsonObject2.toString();
				System.out.println("The " + j + " element of the StockId: "+ jsonObject2.get("StockId"));
				stockId = (String) jsonObject2.get("StockId");  
				System.out.println("The data_: "+ data_);
		        System.out.println("The CustomerId : "+ stockId);
			}
		}
    } catch (NullPointerException ex) {
    	     ex.printStackTrace();
    } 
    return inputstr;
  }

}
