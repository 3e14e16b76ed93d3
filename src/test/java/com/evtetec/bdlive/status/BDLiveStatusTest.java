/*
 * Tests the static BDLiveStatus service through the relay, whose server is a temporary folder.
 * listServices and write put client.properties and the service responses there, and requests reads
 * back the lines the relay appends to requests.log for each call. setUp sets bluray.gpr.3003 to
 * eng (0x656E67) and clears bluray.gpr.3004, so requests carry plain eng. tearDown stops the
 * service so each test starts from nothing. startAndWait waits for the property set, and drain
 * waits on the returned timer.
 */
package com.evtetec.bdlive.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.tv.xlet.XletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BDLiveStatusTest {

	private static final XletContext CONTEXT = new XletContext() {
	};

	private static final String SERVICES = "disney.bdlive.status.services.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File server;

	@Before
	public void setUp() throws IOException {
		server = tmp.newFolder("server");
		System.setProperty("rcdb.server", server.getPath());
		System.setProperty("bluray.gpr.3003", "0x656E67");
		// Cleared so a variant set by an earlier test does not carry over; the tests that want one
		// set it to 2.
		System.clearProperty("bluray.gpr.3004");
	}

	@After
	public void tearDown() {
		BDLiveStatus.stop();
	}

	private void write(String path, String... lines) throws IOException {
		File file = new File(server, path);
		file.getParentFile().mkdirs();
		// Files.write puts a line separator after each line, so Properties.load reads one entry
		// per line.
		Files.write(file.toPath(), Arrays.asList(lines));
	}

	/** Lists services in client.properties, each as "service version [period]". */
	private void listServices(String... services) throws IOException {
		List<String> lines = new ArrayList<String>();
		lines.add(SERVICES + "count=" + services.length);
		for (int i = 0; i < services.length; i++) {
			// "repeated 1 1" splits into three fields and so gets a period key; "once 1" gets only
			// service and version.
			String[] fields = services[i].split(" ");
			String[] names = { "service", "version", "period" };
			for (int j = 0; j < fields.length; j++) {
				lines.add(SERVICES + i + "." + names[j] + "=" + fields[j]);
			}
		}
		write("client.properties", lines.toArray(new String[0]));
	}

	private List<String> requests(String start) throws IOException {
		List<String> found = new ArrayList<String>();
		File log = new File(server, "requests.log");
		// A missing log, as before any request, counts as no lines.
		for (String line : log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
			if (line.startsWith(start)) {
				found.add(line);
			}
		}
		return found;
	}

	private Timer startAndWait() throws InterruptedException {
		Timer timer = BDLiveStatus.start(CONTEXT);
		// Polls every 10 ms for up to five seconds, then asserts readiness so a slow start fails
		// here rather than in a later check.
		for (long end = System.currentTimeMillis() + 5000; !BDLiveStatus.isPropertySetReady()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertTrue(BDLiveStatus.isPropertySetReady());
		return timer;
	}

	/** Waits until the timer has run every task due before now. */
	private void drain(Timer timer) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// A Timer runs its tasks one at a time, in time order, on its single thread, so when this
		// task runs 50 ms from now, every task due earlier has run. On a cancelled timer, schedule
		// throws IllegalStateException, which the stop test relies on.
		timer.schedule(new TimerTask() {
			public void run() {
				done.countDown();
			}
		}, 50);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void startCallsTheListedServicesWithParametersAndTheMenuLanguage() throws Exception {
		System.setProperty("bluray.gpr.3004", "2");
		// Service 1 has no version, and the expected requests leave it out, so a service without
		// one is not called.
		write("client.properties", SERVICES + "count=3",
				SERVICES + "0.service=news", SERVICES + "0.version=2",
				SERVICES + "0.params.count=1", SERVICES + "0.params.0.key=region", SERVICES + "0.params.0.value=us",
				SERVICES + "1.service=broken",
				SERVICES + "2.service=menu", SERVICES + "2.version=1");
		startAndWait();
		// The relay writes the service and version, then the parameters, then the message
		// properties; variant 2 turns the language into eng2.
		assertEquals(Arrays.asList("service news 2 region=us disney.menu.language=eng2",
				"service menu 1 disney.menu.language=eng2"), requests("service"));
		try {
			BDLiveStatus.start(null);
			fail();
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void aVariantIsAppendedOnlyToAValidLanguage() throws Exception {
		listServices("menu 1");
		System.setProperty("bluray.gpr.3004", "2");
		// 0 gives "not specified"; 0x454E47 holds upper-case letters, which StringKit turns into
		// "invalid"; neither gets the variant appended.
		String[] codes = { "0", "0x454E47" };
		for (int i = 0; i < codes.length; i++) {
			System.setProperty("bluray.gpr.3003", codes[i]);
			startAndWait();
			// Stopping between runs gives each start its own request with the new language.
			BDLiveStatus.stop();
		}
		assertEquals(Arrays.asList("service menu 1 disney.menu.language=not specified",
				"service menu 1 disney.menu.language=invalid"), requests("service"));
	}

	@Test
	public void theNetworkIsConnectedOnlyWhenTheServerFolderIsThere() throws Exception {
		listServices();
		startAndWait();
		assertTrue(BDLiveStatus.isNetworkConnected());
		BDLiveStatus.stop();
		System.setProperty("rcdb.server", new File(tmp.getRoot(), "missing").getPath());
		// With the folder missing, the relay's client settles as unreachable; drain waits on
		// start's timer, so the checks come after its due tasks have run.
		drain(BDLiveStatus.start(CONTEXT));
		assertFalse(BDLiveStatus.isNetworkConnected());
		assertFalse(BDLiveStatus.isPropertySetReady());
	}

	@Test
	public void propertiesMergeTheResponsesLaterOnesOverwriting() throws Exception {
		listServices("first 1", "second 1");
		write("first/1.properties", "title=First", "only.first=1");
		write("second/1.properties", "title=Second");
		// Before start there are no properties at all.
		assertNull(BDLiveStatus.getProperty("title"));
		startAndWait();
		// Responses are merged in list order, so second's title wins while first's other key
		// survives.
		assertEquals("Second", BDLiveStatus.getProperty("title"));
		assertEquals("1", BDLiveStatus.getProperty("only.first"));
		assertNull(BDLiveStatus.getProperty("missing"));
		assertNull(BDLiveStatus.getProperty(null));
	}

	@Test
	public void featureStatusesComeFromTheResponse() throws Exception {
		String features = "disney.bdlive.status.features.";
		listServices("features 1");
		write("features/1.properties", features + "count=4",
				features + "0.name=a", features + "0.status=enabled",
				features + "1.name=b", features + "1.status=disabled",
				features + "2.name=c", features + "2.status=retired",
				features + "3.name=d", features + "3.status=beta");
		startAndWait();
		BDLiveStatus a = BDLiveStatus.getInstance("a");
		assertSame(a, BDLiveStatus.getInstance("a"));
		assertSame(BDLiveStatus.FEATURE_ENABLED, a.getFeatureStatus());
		assertSame(BDLiveStatus.FEATURE_DISABLED, BDLiveStatus.getInstance("b").getFeatureStatus());
		assertSame(BDLiveStatus.FEATURE_RETIRED, BDLiveStatus.getInstance("c").getFeatureStatus());
		// A status other than enabled, disabled or retired, such as beta, reads as null, the same
		// as an unlisted feature.
		assertNull(BDLiveStatus.getInstance("d").getFeatureStatus());
		assertNull(BDLiveStatus.getInstance("e").getFeatureStatus());
		try {
			BDLiveStatus.getInstance(null);
			fail();
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void theTimeZoneIsTheOneAResponseNames() throws Exception {
		listServices("geo 1");
		write("geo/1.properties", "disney.geo.timezone=Asia/Tokyo");
		// Before start the default time zone is reported.
		assertEquals(TimeZone.getDefault(), BDLiveStatus.getCurrentTimeZone());
		long before = System.currentTimeMillis();
		startAndWait();
		assertEquals("Asia/Tokyo", BDLiveStatus.getCurrentTimeZone().getID());
		long time = BDLiveStatus.getCurrentTime().getTime();
		// The relay's clock is this machine's, so the time must fall between the two local
		// readings.
		assertTrue(before <= time && time <= System.currentTimeMillis());
	}

	@Test
	public void aServiceWithAPeriodIsCalledAgain() throws Exception {
		// Only repeated has the third field, a period, so only it is called again; the loop waits
		// up to five seconds for its second request.
		listServices("repeated 1 1", "once 1");
		startAndWait();
		for (long end = System.currentTimeMillis() + 5000; requests("service repeated").size() < 2
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertEquals(2, requests("service repeated").size());
		assertEquals(1, requests("service once").size());
	}

	@Test
	public void logPostsTheEntryOnlyWhileStarted() throws Exception {
		listServices();
		// Entries logged before start and after stop are dropped; only "entry" reaches
		// requests.log.
		BDLiveStatus.log("before");
		Timer timer = startAndWait();
		BDLiveStatus.log("entry");
		// The timer's due tasks run before stop cancels it; the line carries eng with no variant
		// because bluray.gpr.3004 is cleared.
		drain(timer);
		BDLiveStatus.stop();
		BDLiveStatus.log("after");
		assertEquals(Arrays.asList("action MenuActivate entry disney.menu.language=eng"), requests("action"));
	}

	@Test
	public void stopClearsTheStatusAndALaterStartWorksAgain() throws Exception {
		listServices("menu 1");
		write("menu/1.properties", "title=Menu");
		Timer timer = startAndWait();
		BDLiveStatus.stop();
		assertNull(BDLiveStatus.getProperty("title"));
		assertFalse(BDLiveStatus.isPropertySetReady());
		assertFalse(BDLiveStatus.isNetworkConnected());
		try {
			// stop cancels the timer that start returned, so scheduling on it throws
			// IllegalStateException.
			drain(timer);
			fail();
		} catch (IllegalStateException e) {
		}
		// A new start reloads the properties from the server and reports the network as connected
		// again.
		startAndWait();
		assertEquals("Menu", BDLiveStatus.getProperty("title"));
		assertTrue(BDLiveStatus.isNetworkConnected());
	}
}
