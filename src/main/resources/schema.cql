-- The README's example target table of the DDS (Cassandra) load: the target key column, ds_ and data_.
CREATE KEYSPACE IF NOT EXISTS data WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS data.product_holdings (ProductID text, ds_ text, data_ text, PRIMARY KEY (ProductID, ds_));
