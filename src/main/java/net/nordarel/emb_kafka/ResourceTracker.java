/*
 * Logs a one-line snapshot of JVM resource use on each report() call. The snapshot covers heap
 * free/total/max and used memory in Mb, open file descriptors, live threads and garbage collection
 * time. Used memory, descriptors, threads and GC time are printed as changes since the previous
 * call, using the last* fields as baselines. Because those fields start at zero, the first report
 * shows each value's full size as its change.
 */
package net.nordarel.emb_kafka;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.apache.log4j.Logger;

public class ResourceTracker {

	private static final Logger log = Logger.getLogger("watchdog");
	private long lastUsed = 0L;
	private long lastOpenFileDescriptorCount = 0L;
	private int lastThreadCount = 0;
	private long lastGCTimeMs = 0; // total garbage collection time, for every active GC returned by ManagementFactory, in ms

	ResourceTracker() {
	}

	/*
	* Returns number of open file descriptors held by JVM.
	* If it can not be read, returns zero.
	*/
	private static long getOpenFileDescriptorCount() {
		final OperatingSystemMXBean osStats = ManagementFactory.getOperatingSystemMXBean();

		// Only a Unix-flavoured bean exposes the descriptor count, so elsewhere this is zero and
		// the fd change stays zero.
		if (osStats instanceof UnixOperatingSystemMXBean) {
			return ((UnixOperatingSystemMXBean)osStats).getOpenFileDescriptorCount();
		} else {
			return 0;
		}
	}

	/*
	* Returns the current number of live threads in the JVM.
	*/
	private static int getThreadCount() {
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}

	public void report(String prefix) {

		long freeMemory = 0;
		long maxMemory = 0;
		long totalMemory = 0;

		// in Mbytes, rounded to 2 digits after decimal point
		double freeMemMb  = 0;
		double maxMemMb   = 0;
		double totalMemMb = 0;

		long openFileDescriptorCount = 0L;

		// If any reading here throws, the variables keep their zero defaults, so used becomes 0
		// and the used-memory change turns negative.
		try {
			freeMemory  = Runtime.getRuntime().freeMemory();
			maxMemory   = Runtime.getRuntime().maxMemory();
			totalMemory = Runtime.getRuntime().totalMemory();

			freeMemMb   = bytesToMbytesWithRouding2(freeMemory );
			maxMemMb    = bytesToMbytesWithRouding2(maxMemory  );
			totalMemMb  = bytesToMbytesWithRouding2(totalMemory);

			openFileDescriptorCount = getOpenFileDescriptorCount();
		}
		catch (Throwable ex) {
			String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			// Newlines are stripped only when the message ends with one, and then every newline in
			// it is removed.
			if (msg.endsWith("\n")) {
				msg = msg.replace("\n", "");
			}

			// A failure to list the process descriptor directory is logged at debug level, while
			// any other failure is logged as an error.
			if (msg.contains("Unable to open directory /proc/self/fd")) {
				log.debug(msg);
			} else {
				log.error(msg);
			}
		}

		long   used      = totalMemory - freeMemory;
		double usedMb    = bytesToMbytesWithRouding2(used);
		long   delta     = used - lastUsed;
		double deltaMb   = bytesToMbytesWithRouding2(delta);
		long   deltaFd   = openFileDescriptorCount - lastOpenFileDescriptorCount;
  		int    threadCount      = getThreadCount();
  		int    deltaThreads     = threadCount - lastThreadCount;

  		long garbageCollectionTimeMs = 0;

  		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
  			long time = gc.getCollectionTime();
  			// A collector that cannot report its time returns -1, so negative values are skipped
  			// to keep them out of the sum.
  			if (time >= 0) {
  				garbageCollectionTimeMs += time;
  			}
  		}

  		long gcDelta = garbageCollectionTimeMs - lastGCTimeMs;
  		// The GC baseline is updated before logging, while the other three baselines are updated
  		// after it.
  		lastGCTimeMs = garbageCollectionTimeMs;

  		log.info(
  			prefix
  				+ ". free/total/max, Mb: "
  				+ freeMemMb  + "/"
  				+ totalMemMb + "/"
  				+ maxMemMb

  				+ "; used: "
  				+ usedMb                 + "/"
  				+ ((delta   >= 0) ? "+" : "") + deltaMb      + " Mb"

  				+ "; fd: "
  				+ openFileDescriptorCount           + "/"
  				+ ((deltaFd   >= 0) ? "+" : "") + deltaFd

  				+ "; thrds: "
  				+ threadCount                  + "/"
  				+ ((deltaThreads >= 0) ? "+" : "") + deltaThreads

  				+ "; gc: "
  				+ gcDelta + " ms"
  			);

  		lastUsed                  = used;
  		lastOpenFileDescriptorCount = openFileDescriptorCount;
  		lastThreadCount           = threadCount;
  	}

	// convert bytes to Megabytes rounded to 2 digits after decimal point
  	private static double bytesToMbytesWithRouding2(double x) {
  		// For example, 1,000,000 bytes gives 100,000,000 / 1,048,576 = 95.37, which rounds to 95
  		// and becomes 0.95 Mb. Negative deltas work the same way, and halves round up.
  		return (double) Math.round( x * 100 / 1024 / 1024 ) / 100;
  	}
}
