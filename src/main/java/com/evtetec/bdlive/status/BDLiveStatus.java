package com.evtetec.bdlive.status;

import com.javelindvd.bluray.utility.Debug;
import com.javelindvd.bluray.utility.StringKit;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.tv.xlet.XletContext;

import net.rcdb.bdlive.BDLiveRelay;

import org.bluray.system.RegisterAccess;

/**
 *  Manages BDLive server communication to support:
 *  1. Confirmation of BDLive network connection.
 *  2. Feature status, such as enabled/disabled/retired.
 *  3. Language-specific menu text.
 *  4. Service activity posts and logs.
 *  5. Generic periodic service requests.
 */
public class BDLiveStatus
{
	/**
	 *  Menu language message property key.
	 */
	public static final String PROPERTY_MENU_LANGUAGE    =  "disney.menu.language";
	
	
	/**
	 *  Supported feature status levels.
	 */
	public static final Integer FEATURE_DISABLED;
	public static final Integer FEATURE_ENABLED;
	public static final Integer FEATURE_RETIRED;
	
	
	// RCDb Client relay.
	private static BDLiveRelay relay = null;
	
	
	// Internal status timer.
	private static Timer timer = null;


	// Status lock.
	private static Object lock = new Object();
	
	
	// Service action parameters and results.
	private static Properties properties = null;
	
	
	// Feature status.
	private static HashMap featureStatuses = null;
	
	
	// Client session time zone.
	private static TimeZone timeZone = null;
	
	
	// List of current feature objects.
	private static HashMap instances = null;
	
	
	// Connection state.
	private static volatile boolean connected = false;
	
	
	// Properties ready state.
	private static volatile boolean ready = false;
	
	
	// Feature name.
	private String featureName;

	 
	static
	{
		// Each constant is a distinct Integer object. StatusTask stores these same objects or null
		// in the feature table, so a status read back may be compared to them by reference.
		// Integers from anywhere else need equals().
		FEATURE_DISABLED = new Integer(0);
		FEATURE_ENABLED  = new Integer(1);
		FEATURE_RETIRED  = new Integer(2);
	}

	
	/**
	 *  This is not intended for general usage, so the constructor is private.
	 *
	 *  @param feature Name of a specific feature, used in acquiring feature status.
	 *  @exception NullPointerException If <code>feature</code> is null.
	 */
	private BDLiveStatus(String feature)
	{
		if (feature != null)
		{
			this.featureName = feature;
			return;
		}
		throw new NullPointerException("BDLiveStatus(): Feature name not specified.");
	}
	
	
	/**
	 * Return feature status.
	 *
	 * @return Status of feature, FEATURE_ENABLED, FEATURE_DISABLED, FEATURE_RETIRED, null if not yet acquired.
	 */
	public Integer getFeatureStatus()
	{
		// Returns null before the server has sent a feature list, after stop(), and when the
		// server gave this feature an unrecognized status.
		return lookupFeatureStatus(this.featureName);
	}
	
	
	/**
	 * Return the current BDLive session time based upon server time and access time.
	 *
	 * @return Current BDLive server time.
	 */
	public static Date getCurrentTime()
	{
		// Without a relay the local clock is used, so the time follows the server only once
		// start() has obtained one.
		long time = System.currentTimeMillis();
		if (relay != null) { time = relay.getCurrentTime(); }
		return new Date(time);
	}
	
	
	/**
	 * Return time zone at client.
	 *
	 * @return Time zone for client terminal.
	 */
	public static TimeZone getCurrentTimeZone()
	{
		TimeZone tz = timeZone;
		// Falls back to the terminal's default zone until a service response carries a time zone
		// id.
		if (tz == null) { tz = TimeZone.getDefault(); }
		return tz;
	}
	
	
	/**
	 *  Return instance for requested feature.
	 *
	 *  @param feature Name of a specific feature, used in acquiring feature status.
	 *  @exception NullPointerException If <code>feature</code> is null.
	 */
	public static BDLiveStatus getInstance(String feature)
	{
		// Instances are cached only weakly, so once no caller holds one it may be collected and a
		// fresh object built here. That is harmless because status lives in the static table keyed
		// by name, not in the instance. Entries whose object was collected stay in the map until
		// that name is requested again.
		if (feature != null)
		{
			BDLiveStatus status = null;
			synchronized (lock)
			{
				if (instances != null)
				{
					WeakReference ref = (WeakReference)instances.get(feature);
					if (ref != null) { status = (BDLiveStatus)ref.get(); }
				}
				else
				{
					// stop() discards the cache. Objects handed out earlier keep working because
					// they hold only the name.
					instances = new HashMap();
				}
				if (status == null)
				{
					status = new BDLiveStatus(feature);
					instances.put(feature, new WeakReference(status));
				}
			}
			return status;
		}
		throw new NullPointerException("getInstance(): Feature not specified.");
	}
	
	
	/**
	 * Return service/action property value.
	 *
	 * @return Program property if key found, otherwise null.
	 */
	public static String getProperty(String key)
	{
		// Null is returned for a null key, before any service response has arrived, after stop(),
		// or when the key is absent.
		String value = null;
		try
		{
			if (key != null)
			{
				// Acquire property value.
				synchronized (lock)
				{
					if (properties != null)
					{
						value = properties.getProperty(key);
					}
					else
					{
						Debug.log("BDLiveStatus", 8, "getProperty(): No service action properties yet exist.");
					}
				}
			}
			else
			{
				Debug.log("BDLiveStatus", 16, "getProperty(): Key not specified.");
			}
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
		return value;
	}
	
	
	/**
	 *  Return current BDLive connection state.
	 *
	 *  @return true if connected, otherwise false.
	 */
	public static boolean isNetworkConnected()
	{
		return connected;
	}
	
	
	/**
	 *  Return true if properties have been acquired.
	 *
	 *  @return Properties ready state.
	 */
	public static boolean isPropertySetReady()
	{
		boolean value;
		synchronized (lock)
		{
			value = ready;
		}
		return value;
	}
	
	
	/**
	 *  Log entry given string.
	 *
	 *  @param entry Entry to be logged.
	 */
	public static void log(String entry)
	{
		try
		{
			// Each entry becomes a PostAction task on the timer thread. Before start() or after
			// stop() there is no timer, and the entry is dropped with only a debug message.
			if (entry != null)
			{
				// Generate an asynchronous post action task.
				if (timer != null)
				{
					StatusTask task = new StatusTask("PostAction", entry);
					timer.schedule(task, 0);
				}
				else
				{
					Debug.log("BDLiveStatus", 8, "log(): BDLiveStatus is not in started state.");
				}
			}
			else
			{
				Debug.log("BDLiveStatus", 16, "log(): Feature name not specified.");
			}
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
	}
	
	
	/**
	 * Start BDLiveStatus processing.
	 * <p>
	 * This tries to start BDLiveRelay processing.
	 *
	 * @param ctx Xlet context.
	 */
	public static Timer start(XletContext ctx)
	{
		// The relay is looked up only while it is null, so if getInstance returns null a later
		// start() tries again.
		if (ctx != null)
		{
			try
			{
				// Try to retrieve an RCDb BDLiveRelay instance if not yet available.
				if (relay == null)
				{
					relay = BDLiveRelay.getInstance(ctx);
					if (relay != null)
					{
						// Set a language message property.
						{
							// The menu language property is sent only when a relay is first
							// obtained. Without register access the value stays "invalid".
							String language = "invalid";
							RegisterAccess registers = RegisterAccess.getInstance();
							if (registers != null)
							{
								int code = registers.getGPR(3003);
								int variant = registers.getGPR(3004);
								language = StringKit.languageCodeToString(code);
								// A positive variant is appended as digits, so variant 2 turns a
								// name N into N2. The "invalid" and "not specified" results pass
								// through unchanged.
								if (variant > 0 && !"invalid".equals(language) && !"not specified".equals(language))
								{
									language = language + String.valueOf(variant);
								}
							}
							relay.setMessageProperty(PROPERTY_MENU_LANGUAGE, language);
						}
					}
				}
				
				// Start the status timer if necessary.
				synchronized (lock)
				{
					// Always try to start the status timer.  This timer is
					// used to run asynchronous status calls.
					if (timer == null)
					{
						// Allocate daemon status timer.
						timer = new Timer(true);
						// Initialize is queued with no delay on the timer thread, so start()
						// returns before any server contact. A second start() while the timer
						// exists queues nothing new.
						StatusTask task = new StatusTask("Initialize");
						timer.schedule(task, 0);
					}
				}
			}
			catch (Throwable e)
			{
				Debug.printStackTrace(e);
			}
			// May return null when an exception is thrown before the timer is created.
			return timer;
		}
		throw new NullPointerException("XletContext is undefined.");
	}
	
	
	/**
	 *  Stop all BDLiveStatus processing.
	 */
	public static void stop()
	{
		// Stop the status timer.
		synchronized (lock)
		{
			// Stop BDLive Status.
			if (timer != null)
			{
				// Cancelling discards every scheduled task, including the repeating ping and
				// service tasks. A later start() queues Initialize again, which rebuilds them.
				try
				{
					timer.cancel();
				}
				catch (Throwable e)
				{
					Debug.printStackTrace(e);
				}
				timer = null;
			}
			
			// Destroy any existing properties.
			properties = null;
			
			// Destroy any existing feature status table.
			featureStatuses = null;
			
			// Destroy any cached feature references.
			instances = null;
			
			// Reset connected state.
			connected = false;
			
			// Reset ready state.
			ready = false;
		}
		
		
		// Stop RCDb Client relay.
		if (relay != null)
		{
			// The relay is disposed outside the lock and is set to null whether or not dispose()
			// throws.
			try
			{
				relay.dispose();
			}
			catch (Throwable e)
			{
				relay = null;
				Debug.printStackTrace(e);
				return;
			}
			relay = null;
		}
	}
	
	
	/**
	 *  Return a BDLiveRelay instance.
	 * <p>
	 *  This is used by StatusTask instances which require a
	 *  BDLiveRelay instance for communicating with BDLiveClientXlet.
	 *
	 *  @return Current RCDb relay instance, null if undefined.
	 */
	protected static BDLiveRelay getRelay()
	{
		return relay;
	}
	
	
	/**
	 *  Merge a new set of service action properties into the current set.
	 *
	 *  @param newProps A new set of properties.
	 */
	protected static void mergeProperties(Properties newProps)
	{	
		if (newProps != null)
		{
			synchronized (lock)
			{
				// Later sets overwrite matching keys one by one. Keys are never removed except by
				// stop().
				if (properties != null)
				{
					for (Enumeration enumeration = newProps.keys(); enumeration != null && enumeration.hasMoreElements();)
					{
						String key = (String)enumeration.nextElement();
						String value = newProps.getProperty(key);
						properties.setProperty(key, value);
					}
				}
				else
				{
					// The first set is kept as the store object itself, not copied, so later
					// merges also change it.
					properties = newProps;
				}
			}
		}
		else
		{
			Debug.log("BDLiveStatus", 16, "mergeProperties(): New properties not specified.");
		}
	}
	
	
	/**
	 *  Schedule a TimerTask on the status timer.
	 *
	 *  @param task TimerTask to schedule.
	 *  @param delay Delay in milliseconds before first execution begins.
	 *  @param period Time in milliseconds between successive task executions.
	 */
	protected static void scheduleTask(TimerTask task, long delay, long period)
	{
		if (task != null)
		{
			synchronized (lock)
			{
				// Tasks arriving after stop() are dropped with a debug message. Timer.schedule
				// throws IllegalArgumentException for a negative delay or a non-positive period.
				if (timer != null)
				{
					timer.schedule(task, delay, period);
				}
				else
				{
					Debug.log("BDLiveStatus", 8, "scheduleTask(): Timer does not exist.");
				}
			}
			return;
		}
		Debug.log("BDLiveStatus", 16, "scheduleTask(): Task not specified.");
	}
	
	
	/**
	 * Update connected state.
	 *
	 * @param state Specifies if network is connected or not.
	 */
	protected static void setConnected(boolean state)
	{
		// connected is volatile and written without the lock, so readers see the last value
		// written by any task.
		connected = state;
	}
	
	
	/**
	 * Set TimeZone for client session.
	 *
	 * @param timeZoneID TimeZone identifier.
	 * @see TimeZone
	 */
	protected static void setCurrentTimeZone(String timeZoneID)
	{
		if (timeZoneID != null)
		{
			synchronized (lock)
			{
				// TimeZone.getTimeZone returns GMT for an id it does not recognize, so a bad id
				// yields GMT rather than an error.
				timeZone = TimeZone.getTimeZone(timeZoneID);
			}
		}
		else
		{
			Debug.log("BDLiveStatus", 16, "setCurrentTimeZone(): Time zone not specified.");
		}
	}
	
	
	/**
	 * Update current feature status.
	 *
	 * @param feature Name of feature.
	 * @param status Feature status level.
	 */
	protected static void setFeatureStatus(String feature, Integer status)
	{
		if (feature != null)
		{
			synchronized (lock)
			{
				// A null status is stored as given, so lookups return null just as for an unknown
				// feature.
				if (featureStatuses == null) { featureStatuses = new HashMap(); }
				
				// Add or replace the feature status in the feature status table.
				featureStatuses.put(feature, status);
			}
		}
		else
		{
			Debug.log("BDLiveStatus", 16, "setFeatureStatus(): Feature not specified.");
		}
	}
	
	
	/**
	 *  Set properties ready state.
	 *
	 *  @param state Properties set ready state.
	 */
	protected static void setReady(boolean state)
	{
		ready = state;
	}
	
	
	/**
	 * Return specific feature status.
	 *
	 * @return Status of feature, FEATURE_ENABLED, FEATURE_DISABLED, FEATURE_RETIRED, null if not yet acquired.
	 */
	private static Integer lookupFeatureStatus(String feature)
	{
		Integer status = null;
		try
		{
			if (feature != null)
			{
				// Acquire feature status.
				synchronized (lock)
				{
					if (featureStatuses != null)
					{
						status = (Integer)featureStatuses.get(feature);
					}
					else
					{
						Debug.log("BDLiveStatus", 8, "getFeatureStatus(): No feature list has yet been acquired from the server.");
					}
				}
			}
			else
			{
				Debug.log("BDLiveStatus", 16, "getFeatureStatus(): Feature name not specified.");
System.out.println("getFeatureStatus(): Feature name not specified.");				
			}
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
		return status;
	}
}
