/*
 * Drives Server as a child JVM. It writes property lines and commands to the child's stdin, reads
 * STARTED from its stdout and searches its stderr, which goes to a temporary file. Each test gets
 * a fresh ZooKeeper on a free port, started in startZooKeeper, and stopAll kills the child and
 * shuts ZooKeeper down afterwards. startServer does not return until the broker reports STARTED.
 * Tests then check how the child stops, its exit code and lines in its log.
 */
package net.nordarel.emb_kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Server in a child JVM, as a parent program would, against a real ZooKeeper started here.
 */
public class ServerTest
{
  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();
  private ServerCnxnFactory zooKeeper;
  private Process server;
  private PrintStream stdin;
  private String bootstrap;

  // A ZooKeeper of its own for each test: a broker that exits without stopping stays registered.
  @Before
  public void startZooKeeper() throws Exception
  {
    File data = tmp.newFolder();
    // Port 0 lets the OS pick a free port, read later with getLocalPort; 10 is the limit on client
    // connections.
    zooKeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 10);
    // The one folder serves as both snapshot and log directory, and 2000 is the tick time in
    // milliseconds.
    zooKeeper.startup(new ZooKeeperServer(data, data, 2000));
  }

  @After
  public void stopAll() {
    if (server != null) {
      // Kills a child that a test left running; for one that has already exited this has no
      // effect.
      server.destroyForcibly();
    }
    zooKeeper.shutdown();
  }

  @Test(timeout = 120000)
  public void servesRecordsReportsAndStopsOnStop() throws Exception {
    File log = tmp.newFile();
    startServer(log);

    Properties props = new Properties();
    props.setProperty("bootstrap.servers", bootstrap);
    // With no committed offsets, this makes the assigned consumer start at the partition's first
    // record.
    props.setProperty("auto.offset.reset", "earliest");
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
      // Waiting on each send keeps "one" ahead of "two" in partition 0 before the consumer reads.
      producer.send(new ProducerRecord<>("jobs", "one")).get();
      producer.send(new ProducerRecord<>("jobs", "two")).get();
    }
    List<String> values = new ArrayList<>();
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
      consumer.assign(Collections.singleton(new TopicPartition("jobs", 0)));
      // Polls until both records arrive; only the test timeout bounds this loop.
      while (values.size() < 2) {
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
          values.add(record.value());
        }
      }
    }
    assertEquals(Arrays.asList("one", "two"), values);

    // The first watchdog report comes 30 s after launch.
    assertTrue("no watchdog report", logShows(log, "watchdog - mem: ", 45));

    // Because stdin was made with autoflush, the command reaches the child at once.
    stdin.println("stop");
    assertStopped(log);
  }

  @Test(timeout = 120000)
  public void stopsWhenStdinCloses() throws Exception {
    File log = tmp.newFile();
    startServer(log);
    // Closing the pipe gives the child end of input.
    stdin.close();
    assertStopped(log);
  }

  @Test(timeout = 120000)
  public void stopsOnStopSentTogetherWithStart() throws Exception {
    File log = tmp.newFile();
    // "stop" reaches the program in the same read as "start", before the broker is up.
    startServer(log, "start", "stop");
    assertStopped(log);
  }

  @Test(timeout = 120000)
  public void exitsWithErrorWhenStartIsRefused() throws Exception {
    launch(tmp.newFile());
    // Only broker.id is sent, so the start lacks zookeeper.connect and log.dir, and the child is
    // expected to exit with code 1.
    stdin.println("broker.id=0");
    stdin.println("start");
    assertTrue("still running", server.waitFor(30, TimeUnit.SECONDS));
    assertEquals(1, server.exitValue());
  }

  @Test(timeout = 120000)
  public void exitsWhenParentIsGone() throws Exception {
    // The sleep process plays the parent whose pid is passed, so killing it must make the child
    // exit within 10 seconds.
    Process parent = new ProcessBuilder("sleep", "120").start();
    startServer(tmp.newFile(), "parent.pid=" + parent.pid());
    parent.destroy();
    parent.waitFor();
    assertTrue("still running after its parent exited", server.waitFor(10, TimeUnit.SECONDS));
  }

  /*
  * Launch Server with the minimal broker properties and the extra lines, then "start"; wait for STARTED.
  */
  private void startServer(File log, String... extra) throws IOException {
    // Binding port 0 and closing the socket yields a free port for the broker's listener and the
    // clients' bootstrap address.
    try (ServerSocket socket = new ServerSocket(0)) {
      bootstrap = "localhost:" + socket.getLocalPort();
    }
    launch(log);
    stdin.println("zookeeper.connect=localhost:" + zooKeeper.getLocalPort());
    stdin.println("log.dir=" + tmp.newFolder());
    stdin.println("broker.id=0");
    stdin.println("listeners=PLAINTEXT://" + bootstrap);
    // A replication factor of 1 fits the single broker here.
    stdin.println("offsets.topic.replication.factor=1");
    for (String line : extra) {
      stdin.println(line);
    }
    stdin.println("start");

    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    String line;
    // Skips other stdout lines; if the stream ends first, line is null and the assertion below
    // fails.
    while ((line = out.readLine()) != null && !line.equals("STARTED")) {
    }
    assertEquals("STARTED", line);
  }

  private void launch(File log) throws IOException {
    // Uses the same java binary and class path as the test JVM; stdout stays a pipe for
    // startServer to read.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), Server.class.getName())
      .redirectError(log).start();
    stdin = new PrintStream(server.getOutputStream(), true);
  }

  private void assertStopped(File log) throws Exception {
    assertTrue("still running", server.waitFor(30, TimeUnit.SECONDS));
    assertEquals(0, server.exitValue());
    // The child has already exited, so 0 seconds means the log is checked without waiting.
    assertTrue("broker not stopped", logShows(log, "KafkaLocalServer - kafka server stopped", 0));
  }

  /**
   * Rereads the whole log every 500 ms until it contains text or the given seconds pass.
   */
  private static boolean logShows(File log, String text, int seconds) throws Exception {
    // Multiplying by 1000L keeps the product in long arithmetic.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!new String(Files.readAllBytes(log.toPath())).contains(text)) {
      if (System.currentTimeMillis() > end) {
        return false;
      }
      Thread.sleep(500);
    }
    return true;
  }
}
