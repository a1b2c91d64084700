/*
 * Command-line entry point that checks a licence key with a remote HTTP service, reads a source
 * SQL query and its connection settings, and streams the query's rows to one of three targets
 * through a Dbservice. Options are parsed first; the list-shaped ones are split into maps and a
 * jagged TableExpressions array. After that the licence result and the data-source map are
 * checked, and the code branches on which target option was given: a Kafka topic, then an HTTP
 * method, and otherwise a Cassandra cluster. The static contact-host array is filled from the
 * target URL just before that branch, and only the Cassandra branch reads it back. Invalid keys
 * end the process with status 0, and runtime failures end it with status 1.
 */
package client;

import com.datastax.driver.core.Cluster;
import com.google.common.io.CountingOutputStream;

import dbservice.Dbservice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javabean.TableExpressions;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import utils.utils_2;

/**
 * Holds one static piece of state, the contact-host array, beside the main routine that fills and
 * reads it.
 */
public class Ddsloader {

	private static Logger theLogger = Logger.getLogger(Ddsloader.class.getName());
	/**
	 * Shared through the static accessors below; main sets it to a single-element array holding
	 * the raw target URL.
	 */
	static String[] contactHosts;

	/**
	 * Varargs, so a single string such as the target URL becomes a one-element array; the array is
	 * stored as passed.
	 */
	public static void setcontactHosts(String... contactHosts) {
		Ddsloader.contactHosts = contactHosts;
	}

	/**
	 * Returns the array last given to the setter, or null before any call; main reads it only
	 * after setting it.
	 */
	public static String[] getcontactHosts() {
		return contactHosts;
	}

	/**
	 * Runs option parsing, licence check, option decoding, Dbservice creation and target dispatch,
	 * in that order; each later step reads locals filled by an earlier one. Errors during parsing,
	 * or while reading a .cfg file, end the method with a plain return rather than an exit code.
	 */
	public static void main(String[] args) {
		Dbservice db = null;
		// Jagged array built from the tablekeys option: the first index is a join path and the
		// second a level within that path.
		TableExpressions[][] joinPaths = null;
		// Working list from which joinPaths is copied; each inner list is filled by index, so the
		// order of entries in the option matters.
		List<List<TableExpressions>> NestedArray = new ArrayList<List<TableExpressions>>();

		String sourcequery = null;
		String sourcedburl = null;
		String sourceusername = null;
		String sourcedriver = null;
		String sourceuserpassword = null;
		String targeturl = null;
		String targetusername = null;
		String targetpassword = null;
		String targetdbtable = null;
		String targettopic = null;
		String targethttpmethod = null;
		String targetdataformat = null;
		String targetrootelement = null;
		String bulkloaderthreads = null;
		String dbfetchsize = null;
		String targetkeys[] = null;
		// In every one of these maps, the text right of " eq " is the key and the text left of it
		// is the value.
		Map<String, String> setdatasourcesMap = new HashMap<String, String>();
		String setdatasources[] = null;
		Map<String, String> setaliasesMap = new HashMap<String, String>();
		String setalias[] = null;
		Map<String, String> setkeyvaluepairsMap = new HashMap<String, String>();
		String setkeyvaluepair[] = null;
		String setcolumnmapping[] = null;
		String tablekeys[] = null;
		Map<String, String> setcolumnmappingMap = new HashMap<String, String>();
		String mode = null;
		String licenseurl = null;
		String licensekey = null;
		// Only the licence response sets these; each stays false when the HTTP call or the JSON
		// parse fails.
		Boolean isValidkey = false;
		Boolean isValidKafkakey = false;
		Boolean isValidHttpkey = false;
		Boolean isValidDdskey = false;

		// No pause before each source row unless the option gives one
		String sourcereadintervalinimillisecs = "0";
		String restresponsefileformat = null;
		String restresponsefileloc = null;

		File restresponsefilelocFile = null;
		OutputStream restresponsefilelocFileStream = null;
		InputStream restresponsefileInputStream = null;
		CountingOutputStream restresponsefilelocFileCountStream = null;

		// Options marked required make DefaultParser.parse throw a MissingOptionException, a
		// commons-cli ParseException, which the first outer catch turns into a logged error and a
		// return.
		Options options = new Options();

		Option option_licensekey = new Option("licensekey", "licensekey", true, "license key details");
		option_licensekey.setRequired(true);
		options.addOption(option_licensekey);

		Option option_sourcequery = new Option("sourcequery", "sourcequery", true, "sourcequery details");
		option_sourcequery.setRequired(true);
		options.addOption(option_sourcequery);

		Option option_sourcedburl = new Option("sourcedburl", "sourcedburl", true, "sourcedburl  details");
		option_sourcedburl.setRequired(true);
		options.addOption(option_sourcedburl);

		Option option_tablekeys = new Option("tablekeys", "tablekeys", true, "tablekeys details missing");
		option_tablekeys.setRequired(true);
		options.addOption(option_tablekeys);

		Option option_sourcedriver = new Option("sourcedriver", "sourcedriver", true, "sourcedriver details missing");
		option_sourcedriver.setRequired(true);
		options.addOption(option_sourcedriver);

		Option option_sourceusername = new Option("sourceusername", "sourceusername", true, "sourceusername details missing");
		option_sourceusername.setRequired(false);
		options.addOption(option_sourceusername);

		Option option_sourceuserpassword = new Option("sourceuserpassword", "sourceuserpassword", true, "sourceuserpassword details missing");
		option_sourceuserpassword.setRequired(false);
		options.addOption(option_sourceuserpassword);

		Option option_targetkeys = new Option("targetkeys", "targetkeys", true, "targetkeys details missing");
		option_targetkeys.setRequired(true);
		options.addOption(option_targetkeys);

		Option option_targeturl = new Option("targeturl", "targeturl", true, "targeturl details missing");
		option_targeturl.setRequired(true);
		options.addOption(option_targeturl);

		Option option_targetdbtable = new Option("targetdbtable", "targetdbtable", true, "targetdbtable details missing");
		option_targetdbtable.setRequired(false);
		options.addOption(option_targetdbtable);

		Option option_targetusername = new Option("targetusername", "targetusername", true, "targetusername details missing");
		option_targetusername.setRequired(false);
		options.addOption(option_targetusername);

		Option option_targetpassword = new Option("targetpassword", "targetpassword", true, "targetpassword details missing");
		option_targetpassword.setRequired(false);
		options.addOption(option_targetpassword);

		Option option_dbfetchsize = new Option("dbfetchsize", "dbfetchsize", true, "dbfetchsize details missing");
		option_dbfetchsize.setRequired(true);
		options.addOption(option_dbfetchsize);

		Option option_bulkloaderthreads = new Option("bulkloaderthreads", "bulkloaderthreads", true, "bulkloaderthreads details missing");
		option_bulkloaderthreads.setRequired(true);
		options.addOption(option_bulkloaderthreads);

		Option option_setdatasources = new Option("setdatasources", "setdatasources", true, "setdatasources details missing");
		option_setdatasources.setRequired(true);
		options.addOption(option_setdatasources);

		Option option_setcolumnmappings = new Option("setcolumnmappings", "setcolumnmappings", true, "setcolumnmappings details missing");
		option_setcolumnmappings.setRequired(false);
		options.addOption(option_setcolumnmappings);

		Option option_setobjectmapping = new Option("setobjectmapping", "setobjectmapping", true, "setobjectmapping details missing");
		option_setobjectmapping.setRequired(false);
		options.addOption(option_setobjectmapping);

		Option option_setkeyvaluepair = new Option("setkeyvaluepair", "setkeyvaluepair", true, "setkeyvaluepair details missing");
		option_setkeyvaluepair.setRequired(false);
		options.addOption(option_setkeyvaluepair);

		Option option_targettopic = new Option("targettopic", "targettopic", true, "targettopic details missing");
		option_targettopic.setRequired(false);
		options.addOption(option_targettopic);

		Option option_targethttpmethod = new Option("targethttpmethod", "targethttpmethod", true, "targethttpmethod details missing");
		option_targethttpmethod.setRequired(false);
		options.addOption(option_targethttpmethod);

		Option option_targetdataformat = new Option("targetdataformat", "targetdataformat", true, "targetdataformat details missing");
		option_targetdataformat.setRequired(false);
		options.addOption(option_targetdataformat);

		Option option_targetrootelement = new Option("targetrootelement", "targetrootelement", true, "targetrootelement details missing");
		option_targetrootelement.setRequired(false);
		options.addOption(option_targetrootelement);

		Option option_restresponsefileloc = new Option("restresponsefileloc", "restresponsefileloc", true, "restresponsefileloc details missing");
		option_restresponsefileloc.setRequired(false);
		options.addOption(option_restresponsefileloc);

		Option option_restresponsefileformat = new Option("restresponsefileformat", "restresponsefileformat", true, "restresponsefileformat details missing");
		option_restresponsefileformat.setRequired(false);
		options.addOption(option_restresponsefileformat);

		Option option_sourcereadintervalinimillisecs = new Option("sourcereadintervalinimillisecs", "sourcereadintervalinimillisecs", true,
				"sourcereadintervalinimillisecs details missing");
		option_sourcereadintervalinimillisecs.setRequired(false);
		options.addOption(option_sourcereadintervalinimillisecs);

		Option option_test = new Option("test", "test", true, "test details missing");
		option_test.setRequired(false);
		options.addOption(option_test);

		// Every option takes one argument and has the same short and long name, so "-sourcequery"
		// and "--sourcequery" are both accepted.
		CommandLineParser cmdparser = new DefaultParser();

		try {

			CommandLine commandLine = null;
			// From here on, hasOption checks still run for required options, but they always hold
			// once parse has returned.
			commandLine = cmdparser.parse(options, args);
			if (commandLine.hasOption("licensekey")) {
				theLogger.info("Option licensekey is present.  The value is: ");
				theLogger.info("****");
				theLogger.debug("Calling licensekey");
				// The key is logged only as asterisks; the raw value is used in the licence query
				// and for the prefix checks below.
				licensekey = commandLine.getOptionValue("licensekey");

				// Ask the licence server whether the key is activated and not expired
				OkHttpClient client = new OkHttpClient();
				// The key and a fixed licence action travel as query parameters on a plain-http
				// GET to api.php.
				HttpUrl httpUrl = new HttpUrl.Builder().scheme("http").host("license-server.example").addPathSegment("api.php").addQueryParameter("license", licensekey)
						.addQueryParameter("licenseoption", "activate_query").build();

				// Logs scheme, host and path only, so the query string holding the key stays out
				// of the log.
				theLogger.debug("Calling licensekey httpUrl:" + httpUrl.scheme() + "://" + httpUrl.host() + httpUrl.encodedPath());

				// Asks for JSON and disables caching so the licence state is read fresh on every
				// run.
				Request requesthttp = new Request.Builder().addHeader("accept", "application/json").addHeader("Cache-Control", "no-cache")
						.addHeader("Cookie", "__test=COOKIE_PLACEHOLDER")
						.addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:68.0) Gecko/20100101 Firefox/68.0").url(httpUrl).build();

				try {
					Response response = client.newCall(requesthttp).execute();
					// The body is read once into a string, because an OkHttp response body can be
					// consumed only one time.
					String responseOutput = response.body().string();
					theLogger.debug("Calling licensekey httpUrl response.body().string():" + responseOutput);
					JSONParser parser = new JSONParser();
					JSONObject json = (JSONObject) parser.parse(responseOutput);
					theLogger.debug("Calling licensekey httpUrl json.toJSONString():" + json.toJSONString());
					JSONObject jsonData = (JSONObject) json.get("data");
					// Both flags are expected as JSON booleans under the top-level "data" object.
					Boolean licenseKeyExpired = (Boolean) jsonData.get("licenseKeyExpired");
					Boolean licenseActivated = (Boolean) jsonData.get("licenseActivated");

					// A key counts as valid only when it is unexpired and activated; on any other
					// answer every flag stays false and the run later exits at the key check.
					if (licenseKeyExpired == false && licenseActivated == true) {
						isValidkey = true;
						// The prefix picks which target the key unlocks; a valid key with none of
						// the three prefixes passes the general check, but every target branch
						// then refuses it.
						if (licensekey.startsWith("Dload")) {
							isValidDdskey = true;
						}
						if (licensekey.startsWith("Kload")) {
							isValidKafkakey = true;
						}
						if (licensekey.startsWith("Hload")) {
							isValidHttpkey = true;
						}

					} else {
						theLogger.error("licenseKeyExpired :(" + licenseKeyExpired + ") is expired or licenseActivated :(" + licenseActivated + ") not activated");
					}
				} catch (IOException e) {
					// The error is printed and parsing continues; isValidkey stays false, so the
					// run stops later at the key check.
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (commandLine.hasOption("sourcequery")) {
				theLogger.info("Option sourcequery is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("sourcequery"));
				sourcequery = commandLine.getOptionValue("sourcequery");

			}

			if (commandLine.hasOption("tablekeys")) {
				theLogger.info("Option tablekeys is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("tablekeys"));
				// Entries are separated by '&', for example
				// "tablekey[0][0]=id;customer&tablekey[0][1]=cust_id;orders".
				tablekeys = commandLine.getOptionValue("tablekeys").split("&");

				for (int indx = 0; tablekeys.length > indx; indx++) {
					// Splitting at the first '=' only, so the value part may itself contain '=';
					// each entry must contain one, otherwise keyvalue[1] does not exist.
					String[] keyvalue = tablekeys[indx].split("=", 2);
					theLogger.debug(keyvalue[0] + " " + keyvalue[1]);
					String name = keyvalue[0].trim();
					String value = keyvalue[1].trim();

					// Entries whose name lacks the "tablekey[" prefix are skipped without a
					// message.
					if (name.startsWith("tablekey[")) {
						// path is taken from the first bracket pair and level from the last; for
						// "tablekey[0][1]" path is "0" and level is "1".
						String path = name.substring(name.indexOf('[') + 1, name.indexOf(']'));
						String level = name.substring(name.lastIndexOf('[') + 1, name.lastIndexOf(']'));

						theLogger.debug("key :" + path);
						theLogger.debug("key2 :" + level);
						theLogger.debug("Data :" + value);

						List<TableExpressions> TempArray = null;
						// Reuses the inner list when the path index already exists; otherwise it
						// inserts a new one at that index, so path indices must arrive in order
						// with no gaps (0, then 0 or 1, ...), because List.add(index) rejects an
						// index above the size.
						if (NestedArray.size() > Integer.parseInt(path)) {
							TempArray = NestedArray.get(Integer.parseInt(path));
						}
						if (TempArray == null) {
							TempArray = new ArrayList<TableExpressions>();
							NestedArray.add(Integer.parseInt(path), TempArray);
						}

						TableExpressions config = new TableExpressions();

						// The value is "key;table"; with "cust_id;orders" the key is "cust_id" and
						// the table is "orders", and a value without ';' has no parts[1].
						String[] parts = value.split(";");
						String tkey = parts[0];
						String tname = parts[1];

						config.setKey(tkey);
						config.setTable(tname);

						// The first entry of a path is appended whatever its level says; later
						// ones are inserted at their level, so with levels 0 then 1 the list ends
						// as [level0, level1].
						if (TempArray.size() > 0) {
							TempArray.add(Integer.parseInt(level), config);
						} else {
							TempArray.add(config);
						}

					}

				}

				// Copies each inner list into a fixed-size row, so rows can differ in length, one
				// per path.
				joinPaths = new TableExpressions[NestedArray.size()][];

				for (int i = 0; i < NestedArray.size(); i++) {

					List<TableExpressions> row = NestedArray.get(i);
					joinPaths[i] = row.toArray(new TableExpressions[row.size()]);

				}
			}

			if (commandLine.hasOption("sourcedburl")) {
				theLogger.info("Option sourcedburl is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("sourcedburl"));
				sourcedburl = commandLine.getOptionValue("sourcedburl");
				theLogger.debug("Check dburl file configuration");
				// A URL containing ".cfg" is treated as a file path, and the file's UTF-8 content
				// replaces it as the connection URL.
				if (sourcedburl.contains(".cfg")) {

					try {
						sourcedburl = utils_2.INSTANCE.readFile(sourcedburl, StandardCharsets.UTF_8);
						theLogger.debug("Check dburl file configuration file sourcedburl:" + sourcedburl);
					} catch (IOException e) {
						e.printStackTrace();
						// A missing or unreadable .cfg file stops the run before any connection is
						// attempted.
						return;
					}
				}

			}

			if (commandLine.hasOption("sourcedriver")) {
				theLogger.info("Option sourcedriver is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("sourcedriver"));
				sourcedriver = commandLine.getOptionValue("sourcedriver");

			}

			if (commandLine.hasOption("sourceusername")) {
				theLogger.info("Option sourceusername is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("sourceusername"));
				sourceusername = commandLine.getOptionValue("sourceusername");

			}

			if (commandLine.hasOption("sourceuserpassword")) {
				theLogger.info("Option sourceuserpassword is present.  The value is: ");
				theLogger.info("****");
				sourceuserpassword = commandLine.getOptionValue("sourceuserpassword");
			}

			if (commandLine.hasOption("targetkeys")) {
				theLogger.info("Option targetkeys is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targetkeys"));
				// Target keys are a ';'-separated list, for example "id;region" gives two keys;
				// they are passed through unchanged to the chosen populate method.
				targetkeys = commandLine.getOptionValue("targetkeys").split(";");
			}

			if (commandLine.hasOption("targeturl")) {
				theLogger.info("Option targeturl is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targeturl"));
				targeturl = commandLine.getOptionValue("targeturl");
			}

			if (commandLine.hasOption("targetdbtable")) {
				theLogger.info("Option targetdbtable is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targetdbtable"));
				targetdbtable = commandLine.getOptionValue("targetdbtable");

			}

			if (commandLine.hasOption("targetusername")) {
				theLogger.info("Option targetusername is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targetusername"));
				targetusername = commandLine.getOptionValue("targetusername");

			}

			if (commandLine.hasOption("targetpassword")) {
				theLogger.info("Option targetpassword is present.  The value is: ");
				theLogger.info("****");
				targetpassword = commandLine.getOptionValue("targetpassword");
			}

			if (commandLine.hasOption("dbfetchsize")) {
				theLogger.info("Option dbfetchsize is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("dbfetchsize"));
				dbfetchsize = commandLine.getOptionValue("dbfetchsize");
			}

			if (commandLine.hasOption("bulkloaderthreads")) {
				theLogger.info("Option bulkloaderthreads is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("bulkloaderthreads"));
				bulkloaderthreads = commandLine.getOptionValue("bulkloaderthreads");
			}

			if (commandLine.hasOption("setdatasources")) {
				theLogger.info("Option setdatasources is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("setdatasources"));
				// Pairs are separated by ';', and each pair has the form "Name eq source", for
				// example "ProductHolding eq mkt_product_hold".
				String[] setdatasourcesall = commandLine.getOptionValue("setdatasources").split(";");

				for (int indx = 0; setdatasourcesall.length > indx; indx++) {
					theLogger.debug("Calling setdatasource");
					setdatasources = setdatasourcesall[indx].split(" eq ");
					// For that example, the map gets key "mkt_product_hold" with value
					// "ProductHolding"; a repeated right-hand side keeps the last pair.
					setdatasourcesMap.put(setdatasources[1].trim(), setdatasources[0].trim());
					theLogger.debug("keyvalue setdatasources[0]:" + setdatasources[0].trim() + ":");

					// A left-hand name containing "top" must use it as "top_"; "top" alone ends
					// the run here, after that pair has already been added to the map.
					if (setdatasources[0].contains("top") && !setdatasources[0].contains("top_")) {
						theLogger.debug("Error top_ not set correctly");
						return;
					}

					theLogger.debug("keyvalue setdatasources[1]:" + setdatasources[1].trim() + ":");
				}

			}

			if (commandLine.hasOption("setcolumnmappings")) {
				theLogger.info("Option setcolumnmappings is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("setcolumnmappings"));
				String[] setcolumnmappingall = commandLine.getOptionValue("setcolumnmappings").split(";");

				for (int indx = 0; setcolumnmappingall.length > indx; indx++) {
					theLogger.debug("Calling setcolumnmapping");
					setcolumnmapping = setcolumnmappingall[indx].split(" eq ");
					// The right-hand side is upper-cased before use as the key, so "name eq
					// cust_name" is stored under "CUST_NAME"; lookups must use upper case.
					setcolumnmappingMap.put(setcolumnmapping[1].trim().toUpperCase(), setcolumnmapping[0].trim());
					theLogger.debug("keyvalue setcolumnmapping[0]:" + setcolumnmapping[0].trim() + ":");
					theLogger.debug("keyvalue setcolumnmapping[1]:" + setcolumnmapping[1].trim().toUpperCase() + ":");

				}

			}

			if (commandLine.hasOption("setobjectmapping")) {
				theLogger.info("Option setobjectmapping is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("setobjectmapping"));
				String[] setobjectmappinggall = commandLine.getOptionValue("setobjectmapping").split(";");

				for (int indx = 0; setobjectmappinggall.length > indx; indx++) {
					theLogger.debug("Calling setobjectmapping");
					setalias = setobjectmappinggall[indx].split(" eq ");
					// Same " eq " pair format and key direction as the data-source map, with no
					// upper-casing.
					setaliasesMap.put(setalias[1].trim(), setalias[0].trim());
					theLogger.debug("keyvalue setaliases[0]:" + setalias[0].trim() + ":");
					theLogger.debug("keyvalue setaliases[1]:" + setalias[1].trim() + ":");
				}

			}

			if (commandLine.hasOption("setkeyvaluepair")) {
				theLogger.info("Option setkeyvaluepair is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("setkeyvaluepair"));
				String[] setkeyvaluepairgall = commandLine.getOptionValue("setkeyvaluepair").split(";");

				for (int indx = 0; setkeyvaluepairgall.length > indx; indx++) {
					theLogger.debug("Calling setkeyvaluepair");
					setkeyvaluepair = setkeyvaluepairgall[indx].split(" eq ");
					// Same pair format again; a pair without " eq " has no element 1 and the loop
					// fails on it.
					setkeyvaluepairsMap.put(setkeyvaluepair[1].trim(), setkeyvaluepair[0].trim());
					theLogger.debug("keyvalue setkeyvalueset[0]:" + setkeyvaluepair[0].trim() + ":");
					theLogger.debug("keyvalue setkeyvalueset[1]:" + setkeyvaluepair[1].trim() + ":");

				}

			}

			if (commandLine.hasOption("targettopic")) {
				theLogger.info("Option targettopic is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targettopic"));
				targettopic = commandLine.getOptionValue("targettopic");
			}

			if (commandLine.hasOption("targethttpmethod")) {
				theLogger.info("Option targethttpmethod is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targethttpmethod"));
				targethttpmethod = commandLine.getOptionValue("targethttpmethod");
			}

			if (commandLine.hasOption("targetdataformat")) {
				theLogger.info("Option targetdataformat is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targetdataformat"));
				targetdataformat = commandLine.getOptionValue("targetdataformat");
			}

			if (commandLine.hasOption("targetrootelement")) {
				theLogger.info("Option targetrootelement is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("targetrootelement"));
				targetrootelement = commandLine.getOptionValue("targetrootelement");
			}

			if (commandLine.hasOption("restresponsefileloc")) {
				theLogger.info("Option restresponsefileloc is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("restresponsefileloc"));
				restresponsefileloc = commandLine.getOptionValue("restresponsefileloc");

				// The response file is created and opened during parsing, before the key or the
				// target is checked, and an existing file is truncated.
				restresponsefilelocFile = new File(restresponsefileloc);
				try {
					// createNewFile returns false for an existing file, and that result is
					// ignored; an IOException is only printed, and the stream open below decides
					// whether the run continues.
					restresponsefilelocFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A FileNotFoundException here reaches the second outer catch and ends the run
				// with a return.
				restresponsefilelocFileStream = new FileOutputStream(restresponsefilelocFile);
				// Wraps the file stream so the writer can read how many bytes have passed through;
				// both streams go to populateHttp.
				restresponsefilelocFileCountStream = new CountingOutputStream(restresponsefilelocFileStream);
			}

			if (commandLine.hasOption("restresponsefileformat")) {
				theLogger.info("Option restresponsefileformat is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("restresponsefileformat"));
				restresponsefileformat = commandLine.getOptionValue("restresponsefileformat");
			}

			if (commandLine.hasOption("sourcereadintervalinimillisecs")) {
				theLogger.info("Option sourcereadintervalinimillisecs is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("sourcereadintervalinimillisecs"));
				// Kept as a string and parsed as an int only when passed to Kafka or HTTP; without
				// the option it stays "0".
				sourcereadintervalinimillisecs = commandLine.getOptionValue("sourcereadintervalinimillisecs");
			}

			if (commandLine.hasOption("test")) {
				theLogger.info("Option test is present.  The value is: ");
				theLogger.info(commandLine.getOptionValue("test"));
				// The "test" argument is passed as the mode to whichever populate method runs.
				mode = commandLine.getOptionValue("test");
			}

		} catch (org.apache.commons.cli.ParseException e) {
			theLogger.error("Parse error: ");
			theLogger.error(e.getMessage());
			e.printStackTrace();
			return;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;

		}

		try {
			theLogger.debug("Calling Dbservice with sourcedburl : " + sourcedburl + ": sourcedriver :" + sourcedriver);

			// The source connection is set up before the licence result is looked at, so bad
			// source settings end the run even with an invalid key.
			db = new Dbservice(sourcedburl, sourcedriver, sourceusername, sourceuserpassword);

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		try {

			// Checked after option parsing, so a bad key still needs every required option to be
			// present.
			if (isValidkey == false) {

				theLogger.info("Error Key is not valid, example : -licensekey HloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
				theLogger.error("Error Key is not valid, example : -licensekey HloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");

				// Status 0 is used even though the run was refused.
				System.exit(0);

			}

			// At least one data-source pair is required; required options only ensure the option
			// string was given.
			if (setdatasourcesMap.isEmpty()) {
				theLogger.debug("Error setdatasourcesMap not set, example : -setdatasources ProductHolding eq mkt_product_hold");

				System.exit(0);

			}

			// Two regular expressions applied to the source query; the resulting map is used only
			// by the HTTP branch.
			String searchexpr2 = " (.*?)_dot_";
			String searchexpr3 = ".* \\s*(.*)";
			Map<String, String> matchingStringsMap = utils_2.INSTANCE.matchingStrings(sourcequery, searchexpr2, searchexpr3);

			// Must run before the Cassandra branch, which reads the hosts back through the getter.
			setcontactHosts(targeturl);

			// The topic wins over an HTTP method when both are given; an empty topic string runs
			// nothing, and main then ends normally.
			if (targettopic != null) {
				theLogger.info("targettopic is not null, targettopic(" + targettopic + ")");

				if (targettopic.length() > 0) {

					if (isValidKafkakey) {

						// dbfetchsize, bulkloaderthreads and the read interval are parsed here;
						// non-numeric text throws NumberFormatException, which the final catch
						// turns into exit 1.
						db.populateKafka(sourcequery, joinPaths, targeturl, targetusername, targetpassword, targettopic, targetkeys, Integer.parseInt(dbfetchsize),
								Integer.parseInt(bulkloaderthreads), setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, setcolumnmappingMap,
								Integer.parseInt(sourcereadintervalinimillisecs), mode);
					} else {
						theLogger.info("Kafka Batch Streamer Error Key is not valid, example : -licensekey KloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
						theLogger.error("Kafka Batch Streamer Error Key is not valid, example : -licensekey KloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
						System.exit(0);
					}

				}
			} else if (targethttpmethod != null) {
				theLogger.info("targethttpmethod is not null, targethttpmethod(" + targethttpmethod + ")");

				// As with the topic, an empty method string does nothing and the HTTP branch is
				// skipped without an error.
				if (targethttpmethod.length() > 0) {

					if (isValidHttpkey) {
						// The only branch that gets the query matches, the data format, the root
						// element and the response-file streams.
						db.populateHttp(sourcequery, matchingStringsMap, joinPaths, targeturl, targetusername, targetpassword, targethttpmethod, targetdataformat,
								targetrootelement, targetkeys, Integer.parseInt(dbfetchsize), Integer.parseInt(bulkloaderthreads), setdatasourcesMap, setaliasesMap,
								setkeyvaluepairsMap, setcolumnmappingMap, restresponsefilelocFileStream, restresponsefilelocFileCountStream, restresponsefileformat,
								Integer.parseInt(sourcereadintervalinimillisecs), mode);

						// Only the file stream is closed here, after populateHttp returns.
						if (restresponsefilelocFileStream != null) {
							restresponsefilelocFileStream.close();
						}
					} else {
						theLogger.info("Http Batch Streamer Error Key is not valid, example : -licensekey HloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
						theLogger.error("Http Batch Streamer Error Key is not valid, example : -licensekey HloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
						if (restresponsefilelocFileStream != null) {
							// Closed before exiting so the file opened during parsing is released
							// when the key is refused.
							restresponsefilelocFileStream.close();
						}
						System.exit(0);
					}

				}
			}

			else {
				// The cluster is built from the target URL as its one contact point and from the
				// target credentials, before the Dload key check below.
				final Cluster cluster = Cluster.builder().withCredentials(targetusername, targetpassword).addContactPoints(Ddsloader.getcontactHosts()).build();

				// Cassandra is the fallback target whenever neither a topic nor an HTTP method was
				// given.
				if (isValidDdskey) {
					db.populateDDS(sourcequery, joinPaths, targeturl, targetusername, targetpassword, targetdbtable, cluster, targetkeys, Integer.parseInt(dbfetchsize),
							Integer.parseInt(bulkloaderthreads), setdatasourcesMap, setaliasesMap, setkeyvaluepairsMap, setcolumnmappingMap, mode);
				} else {
					theLogger.info("Decision Data loader Error Key is not valid, example : -licensekey DloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
					theLogger.error("Decision Data loader Error Key is not valid, example : -licensekey DloadXXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
					System.exit(0);
				}

			}

		} catch (SQLException ex) {
			// SQL, I/O, interrupt and any other failure from the populate calls, including
			// NumberFormatException from the parseInt calls, all end the process with status 1
			// after printing the stack trace.
			ex.printStackTrace();
			System.exit(1);

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

}
