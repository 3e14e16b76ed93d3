/*
 * Drives the library as a disc's xlet would, using an empty xlet context: it starts the status
 * service, prints what it reports, then runs an update through G2B. The G2B listener runs on
 * another thread. It applies the update once it is complete and hands each code to main through a
 * locked one-element array. Main closes G2B before stopping the status service.
 */
import com.evtetec.bdlive.g2b.G2B;
import com.evtetec.bdlive.g2b.G2BStatusEvent;
import com.evtetec.bdlive.g2b.G2BStatusListener;
import com.evtetec.bdlive.status.BDLiveStatus;

import javax.tv.xlet.XletContext;

/**
 * Does the player's part: hands an xlet context to the library and uses it as a disc's xlet
 * would. The arguments name the features whose status is printed.
 */
public class BDLiveExample {

	public static void main(String[] args) throws InterruptedException {
		XletContext context = new XletContext() {
		};

		BDLiveStatus.start(context);
		// At most 100 waits of 100 ms, so after about ten seconds it prints whatever is there.
		for (int i = 0; i < 100 && !BDLiveStatus.isPropertySetReady(); i++) {
			Thread.sleep(100);
		}
		System.out.println("connected " + BDLiveStatus.isNetworkConnected());
		System.out.println("time zone " + BDLiveStatus.getCurrentTimeZone().getID() + ", time "
				+ BDLiveStatus.getCurrentTime());
		for (int i = 0; i < args.length; i++) {
			System.out.println("feature " + args[i] + " " + BDLiveStatus.getInstance(args[i]).getFeatureStatus());
		}
		System.out.println("menu.title " + BDLiveStatus.getProperty("menu.title"));
		BDLiveStatus.log("example");

		final G2B g2b = G2B.getInstance();
		final int[] last = { 0 };
		g2b.addStatusListener(new G2BStatusListener() {
			public void statusChanged(G2BStatusEvent event) {
				System.out.println("G2B status " + event.code);
				if (event.code == G2B.STATUS_UPDATE_COMPLETE) {
					g2b.apply();
				}
				synchronized (last) {
					last[0] = event.code;
					last.notifyAll();
				}
			}
		});
		g2b.open(context);
		g2b.connect();
		synchronized (last) {
			long end = System.currentTimeMillis() + 10000;
			// The timed wait wakes at least every 100 ms to recheck the deadline, so the loop ends
			// after about ten seconds even if no ending code comes.
			while (last[0] != G2B.STATUS_UPDATE_NOUPDATE && last[0] != G2B.STATUS_UPDATE_DOWNLOAD_ERROR
					&& last[0] != G2B.STATUS_UPDATE_APPLIED && System.currentTimeMillis() < end) {
				last.wait(100);
			}
		}
		System.out.println("G2B final status " + last[0] + ", error code " + g2b.getUpdateErrorCode());
		g2b.close();
		BDLiveStatus.stop();
	}
}
