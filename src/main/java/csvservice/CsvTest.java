/*
 * Reads a CSV file whose first line names the columns, turns each later line into a
 * column-name-to-value map wrapped in a Row, and asks MVELservice.execute for a key from that map
 * and expression1. Rows with a non-empty key are kept by that key, and rows with a non-null key
 * are also passed to OrganiseGroupData together with a grouping map carried from row to row. After
 * that pass the file is opened again, read whole and written through CSVWriter into a string.
 * execute returns either the keyed rows or the grouping map, and execute2 returns what the last
 * grouping call gave.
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

import javabean.Level1;
import javabean.Record;
import javabean.Row;

import mvel.MVELservice;

import dalraTix.group.OrganiseGroupData;

public class CsvTest {
	
    public static void main(String[] args)
	throws IOException {
    }
    
    /**
     * Returns the grouping map when expression2 is set, and the rows by key otherwise; an empty
     * file, or one with only a header, gives an empty map. When two rows share a key, HashMap.put
     * keeps the last one.
     */
    public static Map execute(String inputfile,String expression1, String expression2)
            throws IOException {
    	Map a = null;
    		CSVReader reader = new CSVReader(new FileReader(inputfile));
    		String [] nextLine;
    		String [] columnname = null;
    		// Counts the lines read; only its zero test matters, and that test marks the header.
    		int lc = 0;
    		Map<String,Row> records = new HashMap<String,Row>();
    		Map<String,Map<String,Row>> l1 = new HashMap<String,Map<String,Row>>();

		    while ((nextLine = reader.readNext()) != null) {
		        // nextLine[] is an array of values from the line
		    	int cc = 0;
		        // The first line supplies the column names and is no data row.
		        if (lc == 0) {
		        	columnname = nextLine.clone();
		        	lc++;
		        	continue;
		        }
		        Map<String,String> attribute = new HashMap<String,String>();
		        int ci = 0;
		        // Fields are matched to names by position. Fields past the header's are left out, and
		        // a shorter line leaves the trailing columns absent.
		        for (cc=0;nextLine.length>ci && columnname.length>ci;ci++) {
		        	attribute.put(columnname[ci],nextLine[ci]);
		        }
		       	Row row = new Row();
		       	row.setAttribute(attribute);
		        String record = MVELservice.execute(attribute,expression1);
		        if (record != null) {
		        	if (record.length() > 0) {
		        		records.put(record, row);
		        	}

		        	if (expression2 != null) {
		        		// l1 is replaced by each call's result, so every later row works on the
		        		// map the previous call returned.
		        		l1 = OrganiseGroupData.handletariffdatamvel(attribute,l1,record,expression2);		        		
		        	}
		        }
	        	lc++;
		    }
		    reader.close();
	
	    // A second reader starts again from the top, header included, because the first one has
	    // been read to its end and closed.
	    CSVReader reader2 = new CSVReader(new FileReader(inputfile));
	    List<String[]> allElements = reader2.readAll();
	    reader2.close();
	    StringWriter sw = new StringWriter();
	     
	    CSVWriter writer = new CSVWriter(sw);
	     
	    writer.writeAll(allElements);
	     
	    System.out.println("\n\nGenerated CSV File:\n\n");
	    System.out.println(sw.toString());

	    if (expression2 != null) {
	    	a = l1;
	    } else {
	    	a = records;
	    }
	    
        return a;
    }

    
    /**
     * Every row with a non-null key goes to the grouping call, and the map returned is the result
     * of the last such call; with no keyed rows it is the empty map created here. l1 and l2 are
     * created once and passed to each call.
     */
    public static Map execute2(String inputfile,String expression1, String expression2, String expression3)
            throws IOException {
    		CSVReader reader = new CSVReader(new FileReader(inputfile));
    		String [] nextLine;
    		String [] columnname = null;
    		int lc = 0;
    		Map<String,Row> records = new HashMap<String,Row>();
    		Map<String,Record> l1 = new HashMap<String,Record>();
    		Map<String,Level1> l2 = new HashMap<String,Level1>();
    		Map l2m = new HashMap();

		    while ((nextLine = reader.readNext()) != null) {
		        // nextLine[] is an array of values from the line
		    	int cc = 0;
		        if (lc == 0) {
		        	columnname = nextLine.clone();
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
		        String record = MVELservice.execute(attribute,expression1);
		        if (record != null) {
		        	System.out.println("record2 : " + record);
		        	if (record.length() > 0) {
		        		records.put(record, row);
		        	}
		        	System.out.println("record3 : " + record);

		        	try {
		        		l2m = OrganiseGroupData.handletariffdatamvel3(row,l1,l2,record,expression2,expression3);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		// A failure in the grouping call is passed on to the caller.
		        		throw new IOException(e);
		        	}
		        }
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
	    
        return l2m;
    }
    
}
