/*
 * Exercises CasioEventLogger end to end: events are added, read back as tab-separated lines over a
 * date range, filtered by a predicate and exported into a zip in the cache directory. Every
 * listener callback is put on one blocking queue, and next() takes results one at a time with a
 * ten-second limit. Each call is thus matched to its result in order. Further tests check that a
 * serialized line parses back into the same event and that ranges without logs report errors.
 */
package com.dradania.eventlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CasioEventLoggerTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** Every listener call, in order; the logger calls them on its own thread. */
	private final BlockingQueue<Object> mResults = new LinkedBlockingQueue<>();
	private CasioEventLogger mLogger;

	@Before
	public void setUp() {
		// All three listeners write into the same queue, so next() returns whichever result the
		// logger delivered first; the tests tell errors and successes apart by their type.
		mLogger = new CasioEventLogger(RuntimeEnvironment.getApplication());
		mLogger.setOnAddEventLogListener(new CasioEventLogger.OnAddEventLogListener() {
			@Override
			public void onAdd(CasioEventLog log) {
				mResults.add(log);
			}

			@Override
			public void onAddError(CasioEventLogger.CasioEventLoggerError error) {
				mResults.add(error);
			}
		});
		mLogger.setOnLoadLogListener(new CasioEventLogger.OnLoadLogListener() {
			@Override
			public void onLoad(String log) {
				mResults.add(log);
			}

			@Override
			public void onLoadError(CasioEventLogger.CasioEventLoggerError error) {
				mResults.add(error);
			}
		});
		mLogger.setOnExportToZipListener(new CasioEventLogger.OnExportToZipListener() {
			@Override
			public void onFinish(File zipFile) {
				mResults.add(zipFile);
			}

			@Override
			public void onExportError(CasioEventLogger.CasioEventLoggerError error) {
				mResults.add(error);
			}
		});
	}

	private Object next() throws InterruptedException {
		// poll returns null after ten seconds, and the assertion turns that into a test failure
		// rather than a hang.
		Object result = mResults.poll(10, TimeUnit.SECONDS);
		assertTrue("a listener was called", result != null);
		return result;
	}

	private static List<String> lines(String log) {
		// Splitting on newlines gives one entry per event, which the size check of 3 below relies
		// on.
		return Arrays.asList(log.split("\n"));
	}

	@Test
	public void addsLoadsFiltersAndExportsEvents() throws Exception {
		CasioEventLog connect = new CasioEventLog("ConnectWatchClient", "(none)", CasioEventLog.LogLevel.DEBUG);
		connect.putInfo("Method", "onConnectionStateChange");
		CasioEventLog advertise = new CasioEventLog("(none)", "GattClientService", CasioEventLog.LogLevel.INFO);
		advertise.putInfo("isAdvertising", "true");
		advertise.addWatchInfo(new CasioEventLogWatchInfo("00:11:22:33:44:55", "WATCH"));
		CasioEventLog created = new CasioEventLog("OS", "GattClientService", CasioEventLog.LogLevel.INFO);
		created.putInfo("LifeCycle", "onCreate");
		// Each add is awaited before the next, so the queue holds only that add's result and the
		// log order matches the add order.
		for (CasioEventLog log : Arrays.asList(connect, advertise, created)) {
			mLogger.addLogEvent(log);
			assertEquals(log, next());
		}
		// A range from one day back to now takes in the three events just added.
		Date from = new Date(System.currentTimeMillis() - DAY);
		Date to = new Date();

		mLogger.getLogs(from, to);
		List<String> all = lines((String) next());
		assertEquals(3, all.size());
		// Fields are tab-separated, with the level, the two names and the info map as JSON. An
		// attached watch info ends its line, and its connection state shows as Unknown.
		assertTrue(all.get(0).contains("\tDEBUG\tConnectWatchClient\t(none)\t{\"Method\":\"onConnectionStateChange\"}"));
		assertTrue(all.get(1).endsWith("\t{\"identifier\":\"00:11:22:33:44:55\",\"name\":\"WATCH\",\"connection_state\":\"Unknown\"}"));

		// The predicate keeps only the INFO events, which are the second and third lines of the
		// unfiltered output.
		mLogger.getLogs(from, to, log -> log.getLevel() == CasioEventLog.LogLevel.INFO);
		assertEquals(all.subList(1, 3), lines((String) next()));

		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		mLogger.exportToZip(from, to, dir, "log");
		File zip = (File) next();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// All entries are read into one buffer. Exactly one is expected, named by eight digits
			// and a _0000.txt suffix, and its text must equal the unfiltered log.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				names.add(entry.getName());
				in.transferTo(content);
			}
		}
		assertEquals(1, names.size());
		assertTrue(names.get(0).matches("\\d{8}_0000\\.txt"));
		assertEquals(all, lines(content.toString("UTF-8")));
	}

	@Test
	public void aLineReadsBackAsTheEventItWasWrittenFrom() {
		// The source holds a tab and the info value a newline, both of which are separators in the
		// line format; the round trip shows that serialize keeps them from splitting the line.
		CasioEventLog log = new CasioEventLog("Auto\tScan", "BluetoothDevice", CasioEventLog.LogLevel.DEBUG);
		log.putInfo("Msg", "connectGatt()\nauto.");
		log.addWatchInfo(new CasioEventLogWatchInfo("AA:BB", "WATCH"));
		// A fixed timestamp that includes milliseconds makes the time part exact, so two
		// serializations can be compared as strings.
		log.setTimestamp(new Date(1700000000123L));

		String line = log.serialize();
		assertEquals(line, CasioEventLog.createFromString(line).serialize());
		assertEquals(CasioEventLog.LogLevel.DEBUG, CasioEventLog.createFromString(line).getLevel());
		// Text that is not an event, or a line whose level is not a known LogLevel, parses to
		// null.
		assertNull(CasioEventLog.createFromString("not an event"));
		assertNull(CasioEventLog.createFromString(line.replace("DEBUG", "LOUD")));
	}

	@Test
	public void aRangeWithoutLogsIsAnError() throws Exception {
		// A range from 400 to 300 days ago holds no logs. The export reports NoLogs, while getLogs
		// reports Generic, so the two calls signal an empty range differently.
		Date longAgo = new Date(System.currentTimeMillis() - 400 * DAY);
		Date lessLongAgo = new Date(System.currentTimeMillis() - 300 * DAY);
		mLogger.exportToZip(longAgo, lessLongAgo, RuntimeEnvironment.getApplication().getCacheDir(), "log");
		assertEquals(CasioEventLogger.CasioEventLoggerError.NoLogs, next());
		mLogger.getLogs(longAgo, lessLongAgo);
		assertEquals(CasioEventLogger.CasioEventLoggerError.Generic, next());
	}
}
