/*
 * Wraps one embedded Kafka broker. The properties constructor checks that a log directory is set
 * and builds the broker config. start() creates and starts the broker from that config, and stop()
 * shuts it down. stop() relies on start() having run first, because the broker field is only
 * assigned in start(). The no-argument constructor leaves the config null.
 */
package net.nordarel.emb_kafka;

import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.log4j.Logger;

public class KafkaLocalServer
{
	private static final Logger    log                 = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
	private static final String    KAFKA_LOG_DIR_CONF  = "log.dir";
	private        KafkaServerStartable kafka;
	private        KafkaConfig          kafkaConfig;

	public KafkaLocalServer()
	{

	}
	/**
	 * Import properties for kafka
	 *
	 * @param kafkaProperties    kafkaProperties
	 */
	public KafkaLocalServer(final Properties kafkaProperties)
	{
		final String kafkaLogPath = kafkaProperties.getProperty(KAFKA_LOG_DIR_CONF);
		// A missing or empty log.dir is rejected before any KafkaConfig is built, so every object
		// from this constructor holds a config.
		if (kafkaLogPath != null && !kafkaLogPath.isEmpty()) {
			this.kafkaConfig = new KafkaConfig(kafkaProperties);
		} else {
			throw new IllegalArgumentException("Kafka Log directory is not set");
		}
	}

	/**
	 * Construct broker with config properties
	 *
	 */
	public void start()
	{

		// The broker is created here rather than in the constructor, so each start() call builds a
		// fresh one from the same config.
		this.kafka = new KafkaServerStartable(this.kafkaConfig);
		log.info("starting local kafka broker...");
		this.kafka.startup();
		log.info("Broker started");
	}

	/**
	 * When the broker is up and running, call stop()
	 */
	public void stop()
	{
		log.info("stopping kafka server...");
		this.kafka.shutdown();
		log.info("kafka server stopped...");
	}
}
