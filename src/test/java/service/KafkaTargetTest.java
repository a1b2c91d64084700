package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dbservice.Dbservice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.BeforeClass;
import org.junit.Test;

import support.Fixtures;

/**
 * The Kafka target: joined products streamed to a topic on the broker at 127.0.0.1:9092, behind
 * the licence check, as Ddsloader hands them to Dbservice.populateKafka.
 */
public class KafkaTargetTest {

	static final String BROKER = "127.0.0.1:9092";

	@BeforeClass
	public static void source() throws Exception {
		Fixtures.createProducts();
	}

	/** Ddsloader's call for -targettopic args[0] -targetkeys ProductID -setdatasources "top_ eq whole;holding eq holdings" -test testjson. */
	public static void main(String[] args) throws Exception {
		new Dbservice(Fixtures.URL, Fixtures.DRIVER, Fixtures.USER, Fixtures.PASSWORD).populateKafka(Fixtures.PRODUCTS_SQL, Fixtures.productPath(), BROKER, null,
				null, args[0], new String[] { "ProductID" }, 100, 2, Map.of("whole", "top_", "holdings", "holding"), new HashMap<String, String>(), new HashMap<String, String>(),
				new HashMap<String, String>(), 0, "testjson");
	}

	@Test
	public void eachProductIsOneRecordForEachDataSourceKeyedByItsId() throws Exception {
		String topic = "products-" + UUID.randomUUID();
		String output = Fixtures.runJava(List.of(), "service.KafkaTargetTest", topic);
		assertTrue(output, output.contains("Mode jsonString: {\"product\":["));
		List<ConsumerRecord<String, String>> records = consume(topic, 4);
		assertEquals(4, records.size());
		Set<String> sent = new HashSet<String>();
		for (ConsumerRecord<String, String> record : records) {
			int holdings = record.key().equals("P1") ? 2 : 1;
			if (record.value().startsWith("[")) {
				assertEquals(holdings, JSONArray.fromObject(record.value()).size());
				sent.add(record.key() + " holding");
			} else {
				JSONObject product = JSONObject.fromObject(record.value());
				assertEquals(record.key(), product.getString("ProductID"));
				assertEquals(holdings, product.getJSONArray("holding").size());
				sent.add(record.key() + " top_");
			}
		}
		assertEquals(Set.of("P1 top_", "P1 holding", "P2 top_", "P2 holding"), sent);
	}

	@Test
	public void processKafkaWithoutExitFlagSendsTheFirstRecordOnly() throws Exception {
		String topic = "first-" + UUID.randomUUID();
		Map data = new Dbservice(Fixtures.connect()).query("select p.product_id as ProductID, p.product_type as ProductType, h.holding_id as HoldingID"
				+ " from product p join holding h on h.product_id = p.product_id", Fixtures.productPath());
		KafkaBulkLoader.processKafka(data, BROKER, null, null, topic, new String[] { "ProductType", "ProductID" }, 1, Map.of("whole", "top_"), null, null, null);
		List<ConsumerRecord<String, String>> records = consume(topic, 2);
		assertEquals(1, records.size());
		assertEquals(records.get(0).key(), JSONObject.fromObject(records.get(0).value()).getString("ProductID"));
	}

	/** Reads the topic from its start until it has expected records or 15 seconds pass. */
	static List<ConsumerRecord<String, String>> consume(String topic, int expected) {
		Properties properties = new Properties();
		properties.put("bootstrap.servers", BROKER);
		properties.put("group.id", UUID.randomUUID().toString());
		properties.put("auto.offset.reset", "earliest");
		List<ConsumerRecord<String, String>> records = new ArrayList<ConsumerRecord<String, String>>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(properties, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(List.of(topic));
			long end = System.currentTimeMillis() + 15000;
			while (records.size() < expected && System.currentTimeMillis() < end) {
				consumer.poll(Duration.ofMillis(500)).forEach(records::add);
			}
		}
		return records;
	}
}
