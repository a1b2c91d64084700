/*
 * Loads Velocity settings, queries tariff rows through Dbservice with a SQL filter and two
 * expression strings, and places the returned map in a Velocity context under the name animals. It
 * then merges one template into both standard output and an output file. Any exception is printed
 * instead of thrown, so no checked or runtime exception leaves the constructor.
 */
package examples;

import dbservice.Dbservice;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Renders a Velocity template with grouped tariff data from the database,
 * writing the result to standard output and to the given output file.
 */

@SuppressWarnings("deprecation")
public class eFileout
{

    public eFileout(String templateFile,String outputFile)
    {
        try
        {

            /*
             *  first, init. We just load the properties
             */

            Velocity.init("velocity.properties");

            /*
             *  lets make a Context and put data into it
             */

            VelocityContext context = new VelocityContext();

            Dbservice db = null;
    		String expression1 = "if(Key contains \"sep11\")return Key;";
    		String expression2 = "if(Key contains \"rac\")return \"RACCOON\"; else if(Key contains \"pan\")return \"PANTHER\";";


    		db = new Dbservice("localhost:1521/xe");

            // The outer OR lets through any row whose key contains default, whatever its status,
            // segment or css_code; for example, a legacy row keyed tariff_default is still
            // selected.
            Map agroup = db.query("select * from tariffmatrix4ip where (current_or_legacy = 'CURRENT' and SEGMENT = 'PAYM' and ((css_code like '%ORL%') or (css_code like '%SMTPHNSIM%') or (css_code like '%IPHONESIM%') or (css_code like '%IBUNDLE_LOY%'))) or key like '%default%'", expression1, expression2);
            context.put("animals", agroup);

            // Stays null when the template is missing or fails to parse; both merges are then
            // skipped, yet the output file below is still created, and it is left empty.
            Template template = null;
            
            /*
            * lets render a template
            */
            try
            {
                template = Velocity.getTemplate(templateFile);
            }
            catch( ResourceNotFoundException rnfe )
            {
                System.out.println("Example : error : cannot find template " + templateFile );
            }
            catch( ParseErrorException pee )
            {
                System.out.println("Example : Syntax error in template " + 
                                    templateFile + ":" + pee );
            }

            /*
             *  it's better to do a little buffering
             */
            BufferedWriter writer;
            
            writer = new BufferedWriter(new OutputStreamWriter(System.out));
            BufferedWriter fwriter = new BufferedWriter(new FileWriter(outputFile));
            /*
             * finish off the processing
             */
            if( template !=  null)
                template.merge(context, writer);
            // The same context is merged a second time, so the file gets the same text as standard
            // output.
            if( template !=  null)
                template.merge(context, fwriter);

            /*
             * flush and cleanup
             */

            writer.flush();
            writer.close();
            
            fwriter.flush();
            fwriter.close();
            
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }


    /**
     * Runs with fixed names: Velocity's loader settings resolve the template name, and the working
     * directory resolves the output file name.
     */
    public static void main(String[] args) 
    {
        new eFileout("NewExpression9vm.xml","ExpressionSheetoutputfile.txt2.xml");
    }


}
