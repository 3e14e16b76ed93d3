/*
 * Replacement for the RCDb SDK's BDLiveRelay, the link to the RCDb client xlet and the BD-Live
 * server behind it. The server is the folder named by the system property rcdb.server:
 * client.properties holds the client's properties, <service>/<version>.properties a service's
 * response, updates/<name>/ the files of an update, and requests.log gets one line per request.
 * Updates go into the player's local storage, the folder named by bluray.storage: the files in
 * <storage>/<name>/, the status word (not_present, incomplete, pending, active) in
 * <storage>/<name>.status.
 */
package net.rcdb.bdlive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tv.xlet.XletContext;

import net.rcdb.ClientStateChangeEvent;
import net.rcdb.ClientStateChangeListener;
import net.rcdb.RCDbErrorEvent;
import net.rcdb.RCDbErrorListener;
import net.rcdb.UpdateStateChangeEvent;
import net.rcdb.UpdateStateChangeListener;
import net.rcdb.UpdateStatusEvent;
import net.rcdb.UpdateStatusListener;

import org.bluray.storage.StorageManager;

public class BDLiveRelay {

	private static final Pattern UPDATE_KEY = Pattern.compile("rcdb\\.vfs\\.update\\.(\\d{1,9})\\.(size|status)");

	private static XletContext context;

	private final ArrayList clientStateListeners = new ArrayList();
	private final ArrayList errorListeners = new ArrayList();
	private final ArrayList updateStateListeners = new ArrayList();
	private final ArrayList updateStatusListeners = new ArrayList();

	/** Sent with every request. */
	private final Properties messageProperties = new Properties();

	/** Client state: 1 starting, 4 started, 5 server unreachable. */
	private int state = 1;

	private boolean disposed;

	/** 5 no local storage, 6 not enough free space, 1 any other failure. */
	private int lastErrorCode;

	/** Name of the last update this relay transferred, for cancelUpdate. */
	private String transferred;

	public static synchronized void setXletContext(XletContext ctx) {
		context = ctx;
	}

	/** A new relay, or null until an xlet context is set. */
	public static synchronized BDLiveRelay getInstance() {
		return context == null ? null : new BDLiveRelay();
	}

	public static synchronized BDLiveRelay getInstance(XletContext ctx) {
		setXletContext(ctx);
		return getInstance();
	}

	private BDLiveRelay() {
		// The client starts on its own thread and ends there once its state is settled.
		Thread client = new Thread(new Runnable() {
			public void run() {
				int k = server().isDirectory() ? 4 : 5;
				synchronized (BDLiveRelay.this) {
					if (disposed) {
						return;
					}
					state = k;
					BDLiveRelay.this.notifyAll();
				}
				send(clientStateListeners, new ClientStateChangeEvent(BDLiveRelay.this, k));
			}
		}, "RCDb client");
		client.setDaemon(true);
		client.start();
	}

	public synchronized void addClientStateChangeListener(ClientStateChangeListener l) {
		clientStateListeners.add(l);
	}

	public synchronized void removeClientStateChangeListener(ClientStateChangeListener l) {
		clientStateListeners.remove(l);
	}

	public synchronized void addRCDbErrorListener(RCDbErrorListener l) {
		errorListeners.add(l);
	}

	public synchronized void removeRCDbErrorListener(RCDbErrorListener l) {
		errorListeners.remove(l);
	}

	public synchronized void addUpdateStateChangeListener(UpdateStateChangeListener l) {
		updateStateListeners.add(l);
	}

	public synchronized void removeUpdateStateChangeListener(UpdateStateChangeListener l) {
		updateStateListeners.remove(l);
	}

	public synchronized void addUpdateStatusListener(UpdateStatusListener l) {
		updateStatusListeners.add(l);
	}

	public synchronized void removeUpdateStatusListener(UpdateStatusListener l) {
		updateStatusListeners.remove(l);
	}

	public synchronized int getState() {
		return state;
	}

	/** Waits up to ms for the client start to settle; true when it has started. */
	public synchronized boolean waitForClientStart(long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			for (long left = ms; state == 1 && !disposed && left > 0; left = end - System.currentTimeMillis()) {
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return started();
	}

	public synchronized int getLastErrorCode() {
		return lastErrorCode;
	}

	/** The update's place in the sorted list of updates on the server, or -1. */
	public int getUpdateByName(String name) {
		return Arrays.asList(updates()).indexOf(name);
	}

	public String getProperty(String key) {
		Matcher m = UPDATE_KEY.matcher(key);
		if (!m.matches()) {
			Properties client = clientProperties();
			return client == null ? null : client.getProperty(key);
		}
		String[] names = updates();
		int k = Integer.parseInt(m.group(1));
		if (!started() || k >= names.length) {
			return null;
		}
		return "size".equals(m.group(2)) ? String.valueOf(bytes(update(names[k]))) : status(names[k]);
	}

	/** False when the server has no such update; otherwise the outcome comes as update states. */
	public boolean checkUpdate(String name) {
		if (!pingServer()) {
			fail(1);
			return true;
		}
		if (!update(name).isDirectory()) {
			return false;
		}
		sendUpdateState(1);
		sendUpdateState(4);
		return true;
	}

	/** Copies the update's files into the local storage, blocking until done. */
	public boolean transferUpdate(String name) {
		File storage = storage();
		File from = update(name);
		if (!storage.isDirectory()) {
			fail(5);
			return false;
		}
		if (!pingServer() || !from.isDirectory()) {
			fail(1);
			return false;
		}
		if (bytes(from) > StorageManager.getInstance().getBindingunitDataAreaInfo().getFreeSpace()) {
			fail(6);
			return false;
		}
		synchronized (this) {
			transferred = name;
		}
		try {
			File to = new File(storage, name);
			to.mkdir();
			setStatus(name, "incomplete");
			File[] files = from.listFiles();
			for (int i = 0; i < files.length; i++) {
				Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				sendUpdateState(2);
				send(updateStatusListeners, new UpdateStatusEvent(this));
			}
			setStatus(name, "pending");
		} catch (IOException e) {
			fail(1);
			return false;
		}
		sendUpdateState(4);
		return true;
	}

	/** Applies a pending update. There is no disc here to restart, so restart is not acted on. */
	public boolean performUpdate(String name, boolean restart) {
		try {
			if (started() && "pending".equals(status(name))) {
				setStatus(name, "active");
				sendUpdateState(4);
				return true;
			}
		} catch (IOException e) {
		}
		sendUpdateState(3);
		return false;
	}

	/** Discards the files and status of the last update transferred, unless it is active. */
	public void cancelUpdate() {
		String name;
		synchronized (this) {
			name = transferred;
			transferred = null;
		}
		if (name != null && !"active".equals(status(name))) {
			File folder = new File(storage(), name);
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
			folder.delete();
			new File(storage(), name + ".status").delete();
		}
	}

	public boolean pingServer() {
		return started() && server().isDirectory();
	}

	/** The client's properties whose keys start with prefix. */
	public Properties getProperties(String prefix) {
		Properties client = clientProperties();
		if (client == null) {
			return null;
		}
		Properties found = new Properties();
		for (Enumeration keys = client.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.startsWith(prefix)) {
				found.setProperty(key, client.getProperty(key));
			}
		}
		return found;
	}

	public Properties serviceAction(String service, String version, Properties params) {
		if (!pingServer()) {
			return null;
		}
		request("service " + service + " " + version, params);
		return load(new File(new File(server(), service), version + ".properties"));
	}

	public boolean postAction(String action, String target) {
		return started() && request("action " + action + " " + target, null);
	}

	public void setMessageProperty(String key, String value) {
		messageProperties.setProperty(key, value);
	}

	/** The server's clock; the server folder is on this machine. */
	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	public synchronized void dispose() {
		disposed = true;
		clientStateListeners.clear();
		errorListeners.clear();
		updateStateListeners.clear();
		updateStatusListeners.clear();
		notifyAll();
	}

	private synchronized boolean started() {
		return state == 4 && !disposed;
	}

	private void fail(int code) {
		synchronized (this) {
			lastErrorCode = code;
		}
		send(errorListeners, new RCDbErrorEvent(this));
		sendUpdateState(3);
	}

	private void sendUpdateState(int k) {
		send(updateStateListeners, new UpdateStateChangeEvent(this, k));
	}

	/** Calls each listener of the list with no relay lock held. */
	private void send(ArrayList list, EventObject event) {
		Object[] targets;
		synchronized (this) {
			targets = list.toArray();
		}
		for (int i = 0; i < targets.length; i++) {
			if (event instanceof ClientStateChangeEvent) {
				((ClientStateChangeListener) targets[i]).clientStateChanged((ClientStateChangeEvent) event);
			} else if (event instanceof UpdateStateChangeEvent) {
				((UpdateStateChangeListener) targets[i]).updateStateChanged((UpdateStateChangeEvent) event);
			} else if (event instanceof UpdateStatusEvent) {
				((UpdateStatusListener) targets[i]).updateStatusChanged((UpdateStatusEvent) event);
			} else {
				((RCDbErrorListener) targets[i]).rcdbError((RCDbErrorEvent) event);
			}
		}
	}

	/** Appends one line with the parameters and the message properties to requests.log. */
	private boolean request(String line, Properties params) {
		StringBuffer sb = new StringBuffer(line);
		Properties[] sets = { params, messageProperties };
		for (int i = 0; i < sets.length; i++) {
			if (sets[i] != null) {
				for (Enumeration keys = sets[i].propertyNames(); keys.hasMoreElements();) {
					String key = (String) keys.nextElement();
					sb.append(' ').append(key).append('=').append(sets[i].getProperty(key));
				}
			}
		}
		try (Writer out = new FileWriter(new File(server(), "requests.log"), true)) {
			out.write(sb.append('\n').toString());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private Properties clientProperties() {
		return started() ? load(new File(server(), "client.properties")) : null;
	}

	private static Properties load(File file) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
			return p;
		} catch (IOException e) {
			return null;
		}
	}

	private static File server() {
		return new File(System.getProperty("rcdb.server", ""));
	}

	private static File storage() {
		return new File(System.getProperty("bluray.storage", ""));
	}

	private static File update(String name) {
		return new File(new File(server(), "updates"), name);
	}

	/** Sorted names of the update folders on the server. */
	private static String[] updates() {
		String[] names = new File(server(), "updates").list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return new File(dir, name).isDirectory();
			}
		});
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	/** Bytes of the files in a folder. */
	private static long bytes(File folder) {
		File[] files = folder.listFiles();
		long total = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			total += files[i].length();
		}
		return total;
	}

	private static String status(String name) {
		try {
			return new String(Files.readAllBytes(new File(storage(), name + ".status").toPath()), "US-ASCII").trim();
		} catch (IOException e) {
			return "not_present";
		}
	}

	private static void setStatus(String name, String status) throws IOException {
		Files.write(new File(storage(), name + ".status").toPath(), status.getBytes("US-ASCII"));
	}
}
