/*
 * Reads a CSV file with a header line, maps each data line's values to the header names, and feeds
 * each map to OrganiseGroupData together with an accumulator carried from row to row. One execute
 * takes a list of expressions and threads a single data map through handledatamvel; the other also
 * keys each row through MVELservice.execute and threads a grouping map through
 * handletariffdatamvel. Both print the column names, then read the file again and print it as
 * CSVWriter writes it.
 */
package csvservice;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javabean.Row;

import mvel.MVELservice;

import dalraTix.group.OrganiseGroupData;

public class Csvservice {
	
    public static Map execute(String inputfile,List expressions)
    		throws IOException {
        	CSVReader reader = new CSVReader(new FileReader(inputfile));
    		String [] nextLine;
    		String [] columnname = null;
    		// The array is sized from the list and filled once before the loop, so each row's call
    		// sees the same expressions in list order.
    		String [] expressionsArray = new String[expressions.size()];
    		int lc = 0;
    		Map<String,Object> data = new HashMap<String,Object>();

    		expressions.toArray(expressionsArray);
    		
		    while ((nextLine = reader.readNext()) != null) {
		        // nextLine[] is an array of values from the line
		    	int cc = 0;
		        // The header line gives the column names and is no data row.
		        if (lc == 0) {
		        	columnname = nextLine.clone();
		        	for (cc=0;nextLine.length>cc;cc++) {
		        		System.out.println("columnname : " + columnname[cc]);
		        	}
		        	lc++;
		        	continue;
		        }
		        Map<String,Object> attribute = new HashMap<String,Object>();
		        int ci = 0;
		        // Values are matched to names by position, and values past the header's are left out.
		        for (cc=0;nextLine.length>ci && columnname.length>ci;ci++) {
		        	attribute.put(columnname[ci],nextLine[ci]);
		        }

		        // data is replaced by the returned map each time, so the last call's result is
		        // what the method returns; a file with no data rows returns the empty map made
		        // above.
		        data = OrganiseGroupData.handledatamvel(data, attribute, expressionsArray);
		        
	        	lc++;
		    }
		    reader.close();
	
	    CSVReader reader2 = new CSVReader(new FileReader(inputfile));
	    List<String[]> allElements = reader2.readAll();
	    reader2.close();
	    StringWriter sw = new StringWriter();
	     
	    CSVWriter writer = new CSVWriter(sw);
	     
	    writer.writeAll(allElements);
	     
	    System.out.println("\n\nGenerated CSV File:\n\n");
	    System.out.println(sw.toString());
		    
	    return data;
  }

    /**
     * Returns the map from the last handletariffdatamvel call, or the empty map made here when the
     * file has no data rows.
     */
    public static Map execute(String inputfile,String expression, String expression2)
            throws IOException {
    	CSVReader reader = new CSVReader(new FileReader(inputfile));
		String [] nextLine;
		String [] columnname = null;
		int lc = 0;
		Map<String,Row> records = new HashMap<String,Row>();
		Map<String,Map<String,Row>> l1 = new HashMap<String,Map<String,Row>>();
    	
	    while ((nextLine = reader.readNext()) != null) {
	        // nextLine[] is an array of values from the line
	    	int cc = 0;
	        if (lc == 0) {
	        	columnname = nextLine.clone();
	        	for (cc=0;nextLine.length>cc;cc++) {
	        		System.out.println("columnname : " + columnname[cc]);
	        	}
	        	lc++;
	        	continue;
	        }
	        Map<String,String> attribute = new HashMap<String,String>();
	        int ci = 0;
	        for (cc=0;nextLine.length>ci && columnname.length>ci;ci++) {
	        	attribute.put(columnname[ci],nextLine[ci]);
	        }
	       	Row row = new Row();
	       	row.setAttribute(attribute);
	        String record = MVELservice.execute(attribute,expression);
	        if (record != null && record.length() > 0) {
	        	records.put(record, row);
	        }
	        // This call runs for every data row and receives null or empty keys too; only records
	        // skips those.
	        l1 = OrganiseGroupData.handletariffdatamvel(attribute,l1,record,expression2);
        	lc++;
	    }
	    reader.close();

    // The file is opened a second time because the first reader is at its end; readAll takes every
    // line, header included.
    CSVReader reader2 = new CSVReader(new FileReader(inputfile));
    List<String[]> allElements = reader2.readAll();
	    reader2.close();
    StringWriter sw = new StringWriter();
     
    CSVWriter writer = new CSVWriter(sw);
     
    writer.writeAll(allElements);
     
    System.out.println("\n\nGenerated CSV File:\n\n");
    System.out.println(sw.toString());

    return l1;
  }
    
    public static void main(String[] args)
    		throws IOException {
    }
    
}
