package support;

import static org.junit.Assert.assertTrue;

import com.datastax.driver.core.Session;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javabean.TableExpressions;

/**
 * Shared test set-up: the MariaDB test database that servers/start.sh creates, a small product and
 * holdings source, and runs of a main class in a child JVM (the loaders end in System.exit).
 */
public class Fixtures {

	public static final String URL = "jdbc:mysql://localhost:3306/ddsloader_test";
	public static final String DRIVER = "com.mysql.jdbc.Driver";
	public static final String USER = "ddsloader";
	public static final String PASSWORD = "ddsloader";

	/** Two products, P1 with holdings H1 and H2, P2 with H3; every column carries a "_dot_" label. */
	public static final String PRODUCTS_SQL = "select p.product_id as ProductID_dot_product_, p.product_type as ProductType_dot_product_,"
			+ " h.holding_id as HoldingID_dot_holding_, h.amount as Amount_dot_holding_ from product p join holding h on h.product_id = p.product_id"
			+ " order by h.holding_id";

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	public static void execute(String... statements) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		}
	}

	public static void createProducts() throws Exception {
		execute("drop table if exists holding", "drop table if exists product",
				"create table product (product_id varchar(10) primary key, product_type varchar(20))",
				"create table holding (holding_id varchar(10) primary key, product_id varchar(10), amount int)",
				"insert into product values ('P1', 'SAVINGS'), ('P2', 'LOAN')",
				"insert into holding values ('H1', 'P1', 100), ('H2', 'P1', 250), ('H3', 'P2', 75)");
	}

	/** The join path product, then holding, as Ddsloader builds it from -tablekeys. */
	public static TableExpressions[][] productPath() {
		TableExpressions product = new TableExpressions();
		product.setKey("return ProductID;");
		product.setTable("product");
		TableExpressions holding = new TableExpressions();
		holding.setKey("return HoldingID;");
		holding.setTable("holding");
		return new TableExpressions[][] { { product, holding } };
	}

	/**
	 * Applies the shipped schema (src/main/resources/schema.cql), then makes data.table in the shape
	 * of its table if it isn't there, and empties it.
	 */
	public static void emptyTargetTable(Session session, String table) throws Exception {
		for (String cql : Files.readString(Path.of("src/main/resources/schema.cql")).replaceAll("--.*", "").split(";")) {
			if (!cql.isBlank()) {
				session.execute(cql);
			}
		}
		session.execute("CREATE TABLE IF NOT EXISTS data." + table + " (ProductID text, ds_ text, data_ text, PRIMARY KEY (ProductID, ds_))");
		session.execute("TRUNCATE data." + table);
	}

	/** Runs mainClass in a child JVM on the test class path and returns what it printed. */
	public static String runJava(List<String> jvmOptions, String mainClass, String... args) throws Exception {
		return runJavaIn(null, jvmOptions, mainClass, args);
	}

	/** runJava with the working directory dir (null: this one). */
	public static String runJavaIn(File dir, List<String> jvmOptions, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.addAll(jvmOptions);
		command.add(mainClass);
		command.addAll(List.of(args));
		File output = File.createTempFile("child", ".log");
		output.deleteOnExit();
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(output).start();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			process.destroyForcibly();
		}
		assertTrue("child JVM did not end", ended);
		return Files.readString(output.toPath());
	}
}
