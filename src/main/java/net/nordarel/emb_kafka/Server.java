package net.nordarel.emb_kafka;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Protocol: name=value lines, then "start" on stdin, answered by "STARTED" on stdout. Later,
 * "stop", "quit" or closing stdin stops the broker.
 */
public class Server
{
  private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
  private static KafkaLocalServer kafkaLocalServer = null;
  private static String ppid = "";

  // Scheduled thread pool for the periodic watchdog task.
  private static ScheduledExecutorService watchDogExecutor;

  private static final ResourceTracker resourceTracker = new ResourceTracker();

  // The one reader of stdin, so lines read ahead by start() are still there for waitForStopCommand().
  private static final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

  /**
  * To run server. Properties are to be provided via stdin, one per line, as a.b.c=value
  * After receiving command "start", runs the server.
  */
  public static void main(String[] args) throws Exception
  {

    // The hook also runs on System.exit, so the watchdog thread is stopped on every exit path.
    Runtime.getRuntime().addShutdownHook(new Thread(Server::shutdown));

    // One thread runs the report 30 s after launch and every 30 s after that. It is a daemon, so
    // it does not keep the JVM running when start() throws.
    watchDogExecutor = Executors.newScheduledThreadPool(1, r -> {
      Thread t = Executors.defaultThreadFactory().newThread(r);
      t.setDaemon(true);
      return t;
    });
    watchDogExecutor.scheduleAtFixedRate(
      Server::watchdog,
      30, // delay, sec
      30, // period, sec
      TimeUnit.SECONDS
      );

     // start() must return before watchParent(), because parent.pid is only known once the
     // properties have been read. waitForStopCommand() then blocks main.
     start();
     watchParent();
    waitForStopCommand();
  }


  private static void shutdown() {
    watchDogExecutor.shutdownNow();
  }

  /*
  * Make a snapshot of JVM resources usage/
  */
  private static void watchdog() {
    try {
      log.info("watch dog called");

      resourceTracker.report("mem: ");

    } catch(Exception e) {
      log.error("", e);
    }
  }



  /*
  * Get properties one per line, as a.b.c=value. On "start" create the Kafka server and start it.
  */
  private static void start() throws IOException
  {
     final Properties serverProps = new Properties();
     String line;

     // Each line is read whole, so values containing spaces stay whole.
     while ((line = stdin.readLine()) != null) {
      log.info(line);

      // Commands match case-insensitively. A line with no '=' after a non-empty name is ignored.
      switch(line.toLowerCase()) {
        case "start":
          log.info("Kafka server properties: ");
          log.info(serverProps);

           System.out.println(serverProps);

          kafkaLocalServer = new KafkaLocalServer(serverProps);
          kafkaLocalServer.start();

          System.out.println("STARTED");
          System.out.flush();

          return;

        default: // add all property name=value to serverProps
          int idx;
          // idx > 0 requires a non-empty name. The value is everything after the first '=', so it
          // may contain '='.
          if ((idx = line.indexOf('=')) > 0) {
            String name = line.substring(0, idx);
            String value = line.substring(idx + 1);

            serverProps.setProperty(name, value);

            // parent.pid is also passed on to Kafka as an ordinary property.
            if (name.equalsIgnoreCase("parent.pid")) {
              ppid = value;
            }
          }
      }
     }
  }

  /*
  * Wait input from stdin until closed or stop/quit command is received. Then stop and exit.
  */
  private static void waitForStopCommand() {
    try {
      try (BufferedReader reader = stdin) {
        for (;;) {
          String line = reader.readLine();
          log.info(line);
          // End of stdin is treated like a stop command.
          if (line == null) {
            log.warn("stdin was closed, stopping the server and exiting");
            break;
          }
          String     s = line.toLowerCase();
          if ("quit".equals(s)
            || "stop".equals(s)
          ) {
            log.warn("Received command 'quit'; stopping server and exiting");
            break;
          }
        }
      }
    } catch(Exception e) {
      log.error("", e);
    }

    // The broker exists only if "start" was received.
    if (kafkaLocalServer != null) {
      kafkaLocalServer.stop();
    }

    // Exit explicitly, because the non-daemon executor threads would otherwise keep the JVM
    // running.
    System.exit(0);
  }

  /**
  * If we know parent process pid, run the parent watching in a separate thread.
  */
  private static void watchParent() {
    if (ppid == null || ppid.isEmpty()) {
      log.warn("We did not receive parent pid via properties, can not watch parent process");
      return;
    }
    log.info("Watching parent process pid=" + ppid);

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final File proc = new File("/proc");


    if (!proc.exists())
      executor.submit(Server::watchProcessMacOSX); // /proc does not exist on MacOSX, use 'kill'
    else 
      executor.submit(Server::watchProcessLinux);  // Linux: look at /proc

    // Only refuses new tasks; the submitted watcher keeps running.
    executor.shutdown();
  }

  /**
  * Periodically call UNIX kill for parent process; when it can not detect it, exits.
  * "man kill" says: "If sig is 0, then no signal is sent, but error checking is still per‐
  * formed."
  */
  private static void watchProcessMacOSX() {
    for(;;) {
      try {
        // pid passed as a single argument so it can not add further arguments to kill
        Process proc = Runtime.getRuntime().exec(new String[] {"kill", "-0", ppid});
        // Signal 0 only checks the pid. A non-zero exit status means the parent can no longer be
        // signalled.
        proc.waitFor(10, TimeUnit.SECONDS);

        if (proc.exitValue() != 0) {
          log.warn("Parent process with pid=" + ppid + " has exited, terminating");
          System.exit(0);
        }

        Thread.sleep(10000); // sleep 10 seconds, do periodic check
      } catch (IOException e) {
        log.error("", e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
  * On Linux, use /proc/<pid>: if the directory does not exist, the process has exited.
  */
  private static void watchProcessLinux() {
    File proc = new File("/proc/" + ppid); // watched directory
    for(;;) {
      try {
        if (!proc.exists()) {
          log.warn("Parent process with pid=" + ppid + " has exited, terminating");
          System.exit(0);
        }
        Thread.sleep(1000); // sleep 1 second, do periodic check
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // An interrupt ends the Linux watcher; the process then no longer exits with its parent.
        return;
      } catch (Exception e) {
        log.error("", e);
      }
    }
  }

}
