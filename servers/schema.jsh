// Applies the CQL schema file src/main/resources/schema.cql to the Cassandra server on 127.0.0.1:9042.
// Run from the repository root: jshell --class-path "target/classes:$(cat cp.txt)" servers/schema.jsh
var cluster = com.datastax.driver.core.Cluster.builder().addContactPoints("127.0.0.1").build();
for (String cql : java.nio.file.Files.readString(java.nio.file.Path.of("src/main/resources/schema.cql")).replaceAll("--.*", "").split(";")) if (!cql.isBlank()) cluster.connect().execute(cql);
cluster.close();
/exit
