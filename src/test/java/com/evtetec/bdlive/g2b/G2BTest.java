/*
 * Tests G2B against the relay, which copies updates from a server folder into a local-storage
 * folder; both are temporary folders named through system properties before each test. One shared
 * listener queues every status code. expect polls that queue, so each test asserts the exact order
 * of codes. An update is one zero-filled file under updates/G2B on the server, and the outcome is
 * read back from the G2B.status word in storage. The field's G2B is closed after every test.
 */
package com.evtetec.bdlive.g2b;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.tv.xlet.XletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class G2BTest {

	private static final XletContext CONTEXT = new XletContext() {
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File server;
	private File storage;
	/**
	 * Filled on the helper thread and read on the test thread; a code left unread by one step
	 * shows up in the next expect.
	 */
	private final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
	private final G2BStatusListener recorder = new G2BStatusListener() {
		public void statusChanged(G2BStatusEvent event) {
			codes.add(event.code);
		}
	};
	private final G2B g2b = new G2B();

	@Before
	public void setUp() throws IOException {
		server = tmp.newFolder("server");
		storage = tmp.newFolder("storage");
		System.setProperty("rcdb.server", server.getPath());
		System.setProperty("bluray.storage", storage.getPath());
		// System properties last for the whole JVM, so a size set by an earlier test would
		// otherwise carry over.
		System.clearProperty("bluray.storage.size");
		g2b.addStatusListener(recorder);
	}

	@After
	public void tearDown() {
		g2b.close();
	}

	private void putUpdate(int bytes) throws IOException {
		File folder = new File(server, "updates/G2B");
		folder.mkdirs();
		Files.write(new File(folder, "data").toPath(), new byte[bytes]);
	}

	private String status() throws IOException {
		return new String(Files.readAllBytes(new File(storage, "G2B.status").toPath()), "US-ASCII");
	}

	private void expect(Integer... expected) throws InterruptedException {
		for (Integer code : expected) {
			// poll gives null after five seconds, and null never equals a code, so a missing event
			// fails here instead of hanging.
			assertEquals(code, codes.poll(5, SECONDS));
		}
	}

	private G2B connected(G2B g) {
		g.open(CONTEXT);
		g.connect();
		return g;
	}

	/** Runs a new G2B until it reports an error, and gives its error code. */
	private int errorCode() throws InterruptedException {
		// A fresh G2B for each call, sharing the recorder so its codes land in the same queue;
		// finally closes it whether or not an error arrives.
		G2B g = new G2B();
		g.addStatusListener(recorder);
		connected(g);
		try {
			Integer code;
			// Codes before the error are skipped; a null poll means no error came within five
			// seconds.
			do {
				code = codes.poll(5, SECONDS);
				assertNotNull(code);
			} while (code != G2B.STATUS_UPDATE_DOWNLOAD_ERROR);
			return g.getUpdateErrorCode();
		} finally {
			g.close();
		}
	}

	@Test
	public void listenersHearEachChangeOncePerAddInOrderOnTheHelperThread() throws Exception {
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		final int[] heardByRemoved = { 0 };
		G2BStatusListener twice = new G2BStatusListener() {
			public void statusChanged(G2BStatusEvent event) {
				heard.add(Thread.currentThread().getName() + " " + event.code);
			}
		};
		G2BStatusListener removed = new G2BStatusListener() {
			public void statusChanged(G2BStatusEvent event) {
				heardByRemoved[0]++;
				// Removes itself while it is being called, so it hears only the first change.
				g2b.removeStatusListener(this);
			}
		};
		// Re-added last so that when expect sees a code, the earlier listeners have already had
		// it; the check of heard relies on this.
		g2b.removeStatusListener(recorder);
		g2b.addStatusListener(removed);
		// Added twice on purpose: each add counts, so every change is heard twice in a row.
		g2b.addStatusListener(twice);
		g2b.addStatusListener(twice);
		g2b.addStatusListener(recorder);
		connected(g2b);
		expect(102, 101);
		g2b.close();
		expect(100);
		// Every entry names the helper thread, so no listener runs on the test thread; connect
		// with no update gives 102 then 101, and close gives 100.
		assertEquals(Arrays.asList("G2B helper 102", "G2B helper 102", "G2B helper 101", "G2B helper 101",
				"G2B helper 100", "G2B helper 100"), heard);
		assertEquals(1, heardByRemoved[0]);
		try {
			g2b.addStatusListener(null);
			fail();
		} catch (NullPointerException e) {
		}
		try {
			g2b.removeStatusListener(null);
			fail();
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void connectDownloadsTheUpdateIntoStorageAsPending() throws Exception {
		// connect before open is refused, and open with a null context fails with a different
		// exception.
		try {
			g2b.connect();
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			g2b.open(null);
			fail();
		} catch (IllegalArgumentException e) {
		}
		putUpdate(10);
		connected(g2b);
		expect(102, 103, 104);
		// The 10-byte file's length shows the copy landed under storage/G2B.
		assertEquals(10, new File(storage, "G2B/data").length());
		assertEquals("pending", status());
		assertTrue(g2b.isUpdateAvailable());
		assertTrue(g2b.isUpdateComplete());
	}

	@Test
	public void applyActivatesAnUpdateLeftPendingAndIsRefusedInAnyOtherState() throws Exception {
		putUpdate(10);
		// The update is seeded as pending before open, so connect gives 102 and 104 without the
		// 103 that copying gives in the download test.
		Files.write(new File(storage, "G2B.status").toPath(), "pending".getBytes("US-ASCII"));
		g2b.open(CONTEXT);
		try {
			g2b.apply();
			fail();
		} catch (IllegalStateException e) {
			// The message names the state: OPENED here and APPLIED after a successful apply.
			assertEquals("OPENED", e.getMessage());
		}
		g2b.connect();
		expect(102, 104);
		g2b.apply();
		expect(106);
		assertEquals("active", status());
		try {
			g2b.apply();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("APPLIED", e.getMessage());
		}
	}

	@Test
	public void noUpdateOnTheServerOrOneAlreadyActiveGivesNoUpdate() throws Exception {
		connected(g2b);
		expect(102, 101);
		putUpdate(10);
		// Once the update is marked active, a second G2B finds nothing new even though the server
		// now holds one.
		Files.write(new File(storage, "G2B.status").toPath(), "active".getBytes("US-ASCII"));
		G2B again = new G2B();
		again.addStatusListener(recorder);
		try {
			connected(again);
			expect(102, 101);
		} finally {
			again.close();
		}
	}

	@Test
	public void failuresGiveDownloadErrorWithTheirCode() throws Exception {
		// One 1000-byte update serves every case; each errorCode run changes one property, and
		// that property is restored before the next change.
		putUpdate(1000);
		System.setProperty("rcdb.server", new File(tmp.getRoot(), "missing").getPath());
		assertEquals(G2B.ERROR_NETWORK_FAILURE, errorCode());
		System.setProperty("rcdb.server", server.getPath());
		System.setProperty("bluray.storage", new File(tmp.getRoot(), "missing").getPath());
		assertEquals(G2B.ERROR_STORAGE_NOTINSERTED, errorCode());
		System.setProperty("bluray.storage", storage.getPath());
		// 999 bytes of storage is below the update's 1000 bytes.
		System.setProperty("bluray.storage.size", "999");
		assertEquals(G2B.ERROR_STORAGE_TOOSMALL, errorCode());
		// 1500 bytes would hold the update alone, so the 600-byte file is what should push it
		// over: 1500 − 600 = 900, less than 1000.
		System.setProperty("bluray.storage.size", "1500");
		Files.write(new File(storage, "other").toPath(), new byte[600]);
		assertEquals(G2B.ERROR_STORAGE_FULL, errorCode());
	}

	@Test
	public void cancelDiscardsTheDownloadOrEndsAtOnceAfterNoUpdate() throws Exception {
		putUpdate(10);
		g2b.open(CONTEXT);
		try {
			g2b.cancel();
			fail();
		} catch (IllegalStateException e) {
		}
		g2b.connect();
		expect(102, 103, 104);
		g2b.cancel();
		expect(100);
		// Cancel after a finished download removes both the update's folder and its status word.
		assertFalse(new File(storage, "G2B").exists());
		assertFalse(new File(storage, "G2B.status").exists());
		G2B again = new G2B();
		try {
			new File(server, "updates/G2B/data").delete();
			new File(server, "updates/G2B").delete();
			again.addStatusListener(recorder);
			connected(again);
			expect(102, 101);
			// After no update there is nothing to discard, and the G2B must already be inactive
			// when cancel returns, before the 100 is read.
			again.cancel();
			assertTrue(again.isUpdateInactive());
			expect(100);
		} finally {
			again.close();
		}
		final G2B during = new G2B();
		// armed makes the override fire once, on the helper's first read; later reads and those on
		// other threads pass straight through.
		final boolean[] armed = { true };
		during.addStatusListener(recorder);
		Properties saved = System.getProperties();
		// The relay's check is the helper's first read of rcdb.server, so the cancel comes in
		// while it runs.
		System.setProperties(new Properties(saved) {
			// The saved properties are this object's defaults, so super.getProperty still resolves
			// every key to its old value.
			public String getProperty(String key) {
				if (armed[0] && key.equals("rcdb.server") && Thread.currentThread().getName().equals("G2B helper")) {
					armed[0] = false;
					during.cancel();
				}
				return super.getProperty(key);
			}
		});
		try {
			connected(during);
			// Only 102 then 100 are expected, so no download code may follow the cancel; finally
			// restores the real properties for later tests.
			expect(102, 100);
		} finally {
			System.setProperties(saved);
			during.close();
		}
	}

	@Test
	public void closeEndsInactiveAndEndsTheHelperThread() throws Exception {
		final Thread[] helper = new Thread[1];
		g2b.addStatusListener(new G2BStatusListener() {
			public void statusChanged(G2BStatusEvent event) {
				helper[0] = Thread.currentThread();
			}
		});
		putUpdate(10);
		connected(g2b);
		expect(102, 103, 104);
		g2b.close();
		expect(100);
		// A second close must not throw.
		g2b.close();
		// The helper thread captured by the listener must have ended within five seconds of close.
		helper[0].join(5000);
		assertFalse(helper[0].isAlive());
		assertTrue(g2b.isUpdateInactive());
		try {
			g2b.open(CONTEXT);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("CLOSED", e.getMessage());
		}
	}
}
