/*
 * Attaches a StringWriter to the "watchdog" logger, calls report twice and parses the fd and
 * thread counts with their changes from the captured text, checking that each change is measured
 * from the previous call.
 */
package net.nordarel.emb_kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class ResourceTrackerTest {

	@Test
	public void reportsChangeSincePreviousCall() {
		final StringWriter out = new StringWriter();
		// Whatever report writes to the "watchdog" logger lands in out, so its text can be matched
		// below.
		Logger.getLogger("watchdog").addAppender(new WriterAppender(new SimpleLayout(), out));
		final ResourceTracker tracker = new ResourceTracker();

		// The first call measures from zero, so each change equals its value.
		tracker.report("first");
		// The backreferences \1 and \2 require the digits after "+" to be the same as the value
		// before the slash.
		final Matcher first = Pattern.compile("fd: (\\d+)/\\+\\1; thrds: (\\d+)/\\+\\2;").matcher(out.toString());
		assertTrue(out.toString(), first.find());

		tracker.report("second");
		// Anchoring on "second" skips the first report, and the change may carry either sign.
		final Matcher second = Pattern.compile("second.*fd: (\\d+)/([+-]\\d+); thrds: (\\d+)/([+-]\\d+);").matcher(out.toString());
		assertTrue(out.toString(), second.find());
		// For example, 40 descriptors at the first call and 42 at the second must print "+2";
		// Long.parseLong accepts the leading sign.
		assertEquals(Long.parseLong(second.group(1)) - Long.parseLong(first.group(1)), Long.parseLong(second.group(2)));
		assertEquals(Integer.parseInt(second.group(3)) - Integer.parseInt(first.group(2)), Integer.parseInt(second.group(4)));
	}
}
