package dalraTix.group;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javabean.Level1;
import javabean.Record;
import javabean.Row;

import mvel.MVELservice;

/**<p>
 * Description:This object can be used to organise the data into a required format
 * eg Create a Hierarchical organisation of the data
 */
public class OrganiseGroupData
{

private static Logger theLogger = Logger.getLogger(
    OrganiseGroupData.class.getName());

  /**
   * Builds one nested path per call: each expression, evaluated against attributes, gives the key
   * for one level. Data is changed in place and also returned. With no expressions it comes back
   * unchanged.
   */
  public static Map handledatamvel(Map<String, Object> data, Map<String, Object> attributes, String[] expressions) throws IOException
  {

    String StrategySetName = null;
    Map<String, Object> tempdata = data;
    Map<String, Object> lastdata = data;

    for (int c = 0; c < expressions.length; c++)
    {
      String expression = expressions[c];
      StrategySetName = MVELservice.execute( attributes, expression );
      tempdata = (Map)lastdata.get(StrategySetName);
      if( tempdata == null)
        tempdata = new HashMap<String, Object>();

      // Only the key from the final expression receives the attributes map itself. Every earlier
      // key gets a map that the next pass writes into, because lastdata is moved to it below.
      if ( c == expressions.length - 1)
        lastdata.put(StrategySetName,attributes);
      else
        lastdata.put(StrategySetName,tempdata);

      lastdata = tempdata;

    }
    return  data;
  }


  /**
   * Two-level form that stores attributes under data[result of expression2][result of
   * expression1]. Nothing is written when expression2 yields null. An existing inner map is
   * reused, so earlier entries under the same outer key stay.
   */
  public static Map handledatamvel(Map<String, String> attributes, Map<String, Object> data, String expression1, String expression2) throws IOException
  {

    Map<String, Object> tempdata = new HashMap<String, Object>();

    String StrategySetName = MVELservice.execute( attributes, expression1 );

    String StrategySetName2 = MVELservice.execute( attributes, expression2 );

    if( StrategySetName2 != null)
    {

      tempdata = (Map)data.get(StrategySetName2);
      if( tempdata == null)
        tempdata = new HashMap<String, Object>();
      tempdata.put(StrategySetName,attributes);
      data.put(StrategySetName2,tempdata);

    }

    return  data;
  }

  /**
   * Files a new Row holding attributes under l1[level1 id][rowid]. A repeated rowid under the same
   * level1 id replaces the earlier Row. A null level1 id adds nothing.
   */
  public static Map handletariffdatamvel(Map<String, String> attributes, Map<String, Map<String, Row>> l1, String rowid, String expression) throws IOException
  {

    Row row = null;
    Map<String, Row> record = new HashMap<String, Row>();

    String level1id = MVELservice.execute(attributes, expression);

    if( level1id != null)
    {

      row = new Row();
      row.setAttribute(attributes);

      record = l1.get(level1id);
      if( record == null)
        record = new HashMap<String, Row>();
      record.put(rowid, row);

      theLogger.info("rowid ("+rowid+") to level1 id"+level1id+" added");

      l1.put(level1id,record);

    }

    return  l1;
  }

  /**
   * Works on the map returned by il1.getLevel(). Each call stores a new Record wrapping the row
   * map of the Record already held under that key, if any, so earlier rows stay.
   */
  public static Map handletariffdatamvel2(Row row, Level1 il1, String rowid, String expression) throws IOException
  {


    Map<String, Record> l1 = il1.getLevel();
    Map<String, String> attributes = row.getAttribute();
    Map<String, Row> record = new HashMap<String, Row>();

    String level1 = MVELservice.execute( attributes, expression );

    if( level1 != null)
    {

      Row t1 = new Row();
      t1.setAttribute(attributes);

      Record temprec = l1.get(level1);
      if( temprec == null)
        record = new HashMap<String, Row>();
      else
        record = temprec.getRow();
      record.put(rowid, t1);

      System.out.println("tariff ("+rowid+") to "+level1+" added");

      Record ir = new Record();
      ir.setRow(record);

      l1.put(level1,ir);

    }

    return  l1;
  }

  /**
   * Adds the row to level 1. When expression2 also yields an id, the row goes into that id's own
   * level-1 map in l2 (made there on its first row); otherwise into l1. Both expressions are
   * evaluated before either id is checked. Level 2 is only touched when level1id is not null.
   */
  public static Map handletariffdatamvel3(Row row, Map<String, Record> l1,  Map<String, Level1> l2, String rowid, String expression1, String expression2) throws Exception
  {
    theLogger.info("In handletariffdatamvel3");

    Map<String, String> attributes = row.getAttribute();
    Record temprec = null;
    Map<String, Row> record = new HashMap<String, Row>();

    String level1id = MVELservice.execute(attributes, expression1);
    String level2id = MVELservice.execute(attributes, expression2);

    theLogger.info("In handletariffdatamvel3 - level1id : "+level1id);
    theLogger.info("In handletariffdatamvel3 - level2id : "+level2id);
    theLogger.info("In handletariffdatamvel3 - rowid : "+rowid);


    // Hierarchy Level 1
    if( level1id != null)
    {

      Row temprow = new Row();
      temprow.setAttribute(attributes);

      theLogger.info("In handletariffdatamvel3 - before record.put");

      // Hierarchy Level 2: the level-1 map of this row's level-2 id
      if( level2id != null)
      {
        Level1 templ1 = l2.get(level2id);
        if( templ1 == null)
        {
          templ1 = new Level1();
          templ1.setLevel1(new HashMap<String, Record>());
          l2.put(level2id, templ1);
          theLogger.info("templ1 ("+templ1+") to "+level2id+" added");
        }
        l1 = templ1.getLevel();
      }

      if( l1 != null)
      {
      // An existing Record's row map is reused, so rows already filed under level1id are kept
      // alongside the new one.
      temprec = l1.get(level1id);
        if( temprec == null)
          record = new HashMap<String, Row>();
        else
          record = temprec.getRow();
      }

      theLogger.info("In handletariffdatamvel3 - after record.put");

      record.put(rowid,temprow);
      theLogger.info("tariff ("+rowid+") to "+level1id+" added");

      Record ir = new Record();
      ir.setRow(record);


      theLogger.info("In handletariffdatamvel3 - before l1.put(level1id, ir)");

      l1.put(level1id,ir);

    }

    theLogger.info("templ1 ("+l1+") added");

    return  l2;
  }

}
