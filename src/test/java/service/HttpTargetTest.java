/*
 * Sends joined products to an HTTP server and checks what comes back. main makes Ddsloader's
 * populateHttp call, and load runs it in a separate JVM with a temporary file for responses, which
 * the tests then read. A local HttpServer records the method and credentials of each request, and
 * two further runs of client.Ddsloader check its licence refusal and its parse error.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.CountingOutputStream;
import com.sun.net.httpserver.HttpServer;

import dbservice.Dbservice;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Credentials;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Fixtures;
import utils.utils_2;

/**
 * The HTTP target against the stand-in of stubs/ on 127.0.0.1:8089, behind the licence check, as
 * Ddsloader hands it to Dbservice.populateHttp; and Ddsloader's own runs up to the licence check.
 */
public class HttpTargetTest {

	/**
	 * Base URL of the server in stubs/ that answers the loader's requests.
	 */
	static final String STAND_IN = "http://127.0.0.1:8089";

	@BeforeClass
	public static void source() throws Exception {
		Fixtures.createProducts();
	}

	/**
	 * Ddsloader's call for -targethttpmethod args[0] -targetdataformat args[1] -targeturl args[2] -restresponsefileloc args[3] [-restresponsefileformat args[4]]
	 * -setdatasources "top_ eq whole;holding eq holdings", and -sourcequery the property sourcequery where it is set. A holdings array is no JSON object, so only the whole products are sent.
	 */
	public static void main(String[] args) throws Exception {
		// Responses are written to args[3]; the CountingOutputStream wraps the same stream.
		FileOutputStream file = new FileOutputStream(args[3]);
		// The sourcequery property replaces the default query when set.
		String sql = System.getProperty("sourcequery", Fixtures.PRODUCTS_SQL);
		// Aliases come from each run of text ending in _dot_: the word after its last space is the
		// alias. For example, text ending in as ProductType_dot_ gives ProductType, filed under
		// ProductType and PRODUCTTYPE.
		new Dbservice(Fixtures.URL, Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD).populateHttp(sql,
				utils_2.INSTANCE.matchingStrings(sql, " (.*?)_dot_", ".* \\s*(.*)"), Fixtures.productPath(), args[2], null, null, args[0], args[1],
				null, new String[] { "ProductID" }, 100, 2, Map.of("whole", "top_", "holdings", "holding"), new HashMap<String, String>(), new HashMap<String, String>(),
				new HashMap<String, String>(), file, new CountingOutputStream(file), args.length > 4 ? args[4] : null, 0, null);
	}

	static String load(String... args) throws Exception {
		return load(List.of(), args);
	}

	static String load(List<String> jvmOptions, String... args) throws Exception {
		File responses = File.createTempFile("responses", ".txt");
		responses.deleteOnExit();
		List<String> all = new ArrayList<String>(List.of(args));
		// Inserting at index 3 puts the file path in args[3], between the URL and the optional
		// response format.
		all.add(3, responses.getPath());
		Fixtures.runJava(jvmOptions, "service.HttpTargetTest", all.toArray(new String[0]));
		return Files.readString(responses.toPath());
	}

	@Test
	public void postSendsEachProductAsJson() throws Exception {
		String responses = load("POST", "JSON", STAND_IN + "/products");
		assertTrue(responses, responses.contains("\"ProductID\":\"P1\"") && responses.contains("\"ProductID\":\"P2\""));
		assertTrue(responses, responses.contains("\"HoldingID\":\"H3\""));
	}

	@Test
	public void aColumnThatTheQueryDoesNotAliasKeepsItsLabel() throws Exception {
		// Without the _dot_ suffix no alias matches, so the column is expected under its query
		// label ProductType.
		String responses = load(List.of("-Dsourcequery=" + Fixtures.PRODUCTS_SQL.replace("ProductType_dot_product_", "ProductType")), "POST", "JSON", STAND_IN + "/products");
		assertTrue(responses, responses.contains("\"ProductType\":\"SAVINGS\"") && responses.contains("\"ProductType\":\"LOAN\""));
	}

	@Test
	public void rootXmlResponsesBecomeCsvWithOneHeader() throws Exception {
		// One header line plus one line per product gives three lines, so the header must be
		// written only once.
		String[] lines = load("POST", "ROOT_XML", STAND_IN + "/products", "CSV").split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].contains("\"ProductID\"") && lines[0].contains("\"ProductType\""));
		assertTrue(lines[1] + lines[2], (lines[1] + lines[2]).contains("\"P1\"") && (lines[1] + lines[2]).contains("\"LOAN\""));
	}

	@Test
	public void getFillsThePlaceholderFromEachProduct() throws Exception {
		// The [ProductID] placeholder is expected to be filled from each product, giving one path
		// per product.
		String responses = load("GET", "JSON", STAND_IN + "/products/[ProductID]");
		assertTrue(responses, responses.contains("\"path\":\"/products/P1\"") && responses.contains("\"path\":\"/products/P2\""));
	}

	@Test
	public void requestsCarryTheGivenMethodAndCredentials() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/products";
			// This call passes a user and password, so its request must carry a basic
			// Authorization header.
			new HttpBulkLoader(1, url).ingest(List.<Object[]>of(new Object[] { "P1", "top_", "{\"ProductID\":\"P1\"}" }).iterator(), "loader", "secret", url, "POST",
					"JSON", null, "product", null, null, 1);
			// No credentials are given here, so the handler records null for the header.
			HttpBulkLoader.processHttpLight(Map.of("product", Map.of("P1", Map.of("ProductID", "P1"))), url, "JSON", null, null, "GET", new String[] { "ProductID" }, 1,
					Map.of("whole", "top_"), null, null, null, false);
			// The order is fixed because the two calls run one after the other.
			assertEquals(List.of("POST " + Credentials.basic("loader", "secret"), "GET null"), seen);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void ddsloaderStopsWhereTheLicenceServerRefuses() throws Exception {
		// The proxy settings send the licence check to the local server, which refuses the key.
		String output = Fixtures.runJava(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=8089"), "client.Ddsloader", "-licensekey",
				"HloadXXXX-XXXX", "-sourcequery", Fixtures.PRODUCTS_SQL, "-sourcedburl", Fixtures.URL, "-sourcedriver", Fixtures.DRIVER, "-sourceusername",
				Fixtures.USER, "-sourceuserpassword", Fixtures.PASSWORD, "-tablekeys", "tablekey[0][0]=return ProductID;product", "-targetkeys", "ProductID",
				"-targeturl", STAND_IN + "/products", "-targethttpmethod", "POST", "-targetdataformat", "JSON", "-dbfetchsize", "100", "-bulkloaderthreads", "2",
				"-setdatasources", "top_ eq whole", "-sourcereadintervalinimillisecs", "0");
		assertTrue(output, output.contains("licenseKeyExpired :(true) is expired"));
		assertTrue(output, output.contains("Error Key is not valid"));
	}

	@Test
	public void ddsloaderWithoutARequiredOptionIsAParseError() throws Exception {
		// Only one of the required options is given, so the run should stop at option parsing.
		String output = Fixtures.runJava(List.of(), "client.Ddsloader", "-sourcequery", "select 1");
		assertTrue(output, output.contains("Parse error") && output.contains("Missing required options"));
	}
}
