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
public class SFileout
{

    /**
     * Any exception is printed and swallowed, so the constructor returns normally even when
     * nothing was written.
     */
    public SFileout(String templateFile,String outputFile)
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

    		// Selects current PAYM rows whose css_code contains neither WEB nor IND, plus every
    		// row whose key contains default regardless of the other conditions. Both expressions
    		// are passed to the query as they stand.
    		Map agroup = db.query("select * from tariffmatrix4ip where (current_or_legacy = 'CURRENT' and SEGMENT = 'PAYM' and not ((css_code like '%WEB%') or (css_code like '%IND%'))) or key like '%default%'", expression1, expression2);
            // The template reads the query result under the name animals.
            context.put("animals", agroup);

            Template template = null;
            
            /*
            * lets render a template
            */
            try
            {
                // If the template is missing or fails to parse, a message is printed and template
                // stays null, so nothing is merged below.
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
            // The output file is created or truncated here even when template is null, which
            // leaves it empty.
            BufferedWriter fwriter = new BufferedWriter(new FileWriter(outputFile));
            /*
             * finish off the processing
             */
            if( template !=  null)
                template.merge(context, writer);
            // The same context is rendered twice, once per writer.
            if( template !=  null)
                template.merge(context, fwriter);

            /*
             * flush and cleanup
             */

            writer.flush();
            // Closing this writer also closes System.out, so later printing to the console from
            // this JVM shows nothing.
            writer.close();
            fwriter.flush();
            fwriter.close();
            
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }


    public static void main(String[] args) 
    {
        new SFileout("NewTariffGroup5vm.xml", "StrategySetoutputfile.txt2.xml");
    }


}
