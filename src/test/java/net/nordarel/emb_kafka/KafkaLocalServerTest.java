/*
 * Checks that KafkaLocalServer throws IllegalArgumentException when log.dir is absent or empty.
 */
package net.nordarel.emb_kafka;

import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.junit.Test;

public class KafkaLocalServerTest
{
	@Test
	public void refusesMissingOrEmptyLogDir()
	{
		final Properties props = new Properties();
		props.setProperty("zookeeper.connect", "localhost:2181");
		assertThrows(IllegalArgumentException.class, () -> new KafkaLocalServer(props));

		// The same properties are reused, now with log.dir set but empty.
		props.setProperty("log.dir", "");
		assertThrows(IllegalArgumentException.class, () -> new KafkaLocalServer(props));
	}
}
