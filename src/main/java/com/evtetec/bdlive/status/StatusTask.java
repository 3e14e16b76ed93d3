package com.evtetec.bdlive.status;

import com.javelindvd.bluray.utility.Debug;

import java.util.Properties;
import java.util.TimerTask;

import net.rcdb.bdlive.BDLiveRelay;

/**
 *  Specifies BDLive Timer task.
 */
final class StatusTask extends TimerTask
{
	/**
	 *  Task type.
	 */
	private String taskType;
	
	
	/**
	 *  Task parameters.
	 */
	private String  target, version;
	/**
	 * target holds the feature for PostAction and the service for RepeatService. version and
	 * parameters are set only for RepeatService. The same parameters object is shared between the
	 * initial call and its repeat task.
	 */
	private Properties parameters;
	
	
	/**
	 *  Instantiate a StatusTask.
	 *
	 *  @param taskType Task type, either "Initialize" or "PingServer".
	 */
	public StatusTask(String taskType)
	{
		// Task types are compared by reference, so only the interned literals match. An equal
		// string built at run time is rejected with IllegalArgumentException. run() and toString()
		// rely on the same identity.
		if (taskType == "PingServer" || taskType == "Initialize")
		{
			this.taskType = taskType;
			this.target = null;
			this.version = null;
			this.parameters = null;
		}
		else
		{
			throw new IllegalArgumentException("BDLiveTimerTask(): Unexpected task type " + Debug.quote(taskType));
		}
	}
	
	
	/**
	 *  Instantiate a StatusTask.
	 *
	 *  @param taskType Task type, either "PostAction".
	 *  @param feature Specifies feature.
	 */
	public StatusTask(String taskType, String feature)
	{
		if (taskType == "PostAction")
		{
			this.taskType = "PostAction";
			if (feature != null)
			{
				this.target = feature;
				this.version = null;
				this.parameters = null;
			}
			else
			{
				throw new NullPointerException("Feature is not specified.");
			}
		}
		else
		{
			throw new IllegalArgumentException("BDLiveTimerTask(): Unexpected task type " + Debug.quote(taskType));
		}
	}
	
	
	/**
	 *  Instantiate a StatusTask.
	 *
	 *  @param taskType Task type, either "RepeatService".
	 *  @param service Specifies service.
	 *  @param version Specifies version.
	 *  @param parameters Specifies parameters to include in service request, null if no parameters are needed.
	 */
	private StatusTask(String taskType, String service, String version, Properties parameters)
	{
		if (taskType == "RepeatService")
		{
			this.taskType = "RepeatService";
			if (service != null)
			{
				this.target = service;
				if (version != null)
				{
					this.version = version;
					this.parameters = parameters;
				}
				else
				{
					throw new NullPointerException("Version is not specified.");
				}
			}
			else
			{
				throw new NullPointerException("Service is not specified.");
			}
		}
		else
		{
			throw new IllegalArgumentException("BDLiveTimerTask(): Unexpected task type " + Debug.quote(taskType));
		}
	}
	
	
	/**
	 * Return display string.
	 *
	 * @return display string.
	 */
	public final String toString()
	{
		StringBuffer sb = new StringBuffer("BDLiveTimerTask");
		sb.append('[').append(taskType);
		if (taskType == "PostAction")
		{
			sb.append(": feature='").append(target).append('\'');
		}
		else if (taskType == "RepeatService")
		{
			sb.append(": service='").append(target).append('\'');
			sb.append(", version='").append(version).append('\'');
			sb.append(", parameters=").append(parameters);
		}
		sb.append(']');
		return sb.toString();
	}
	
	
	/*
	 * @see java.util.TimerTask#run()
	 */
	public final void run()
	{
		try
		{
			// Acquire BDLiveRelay instance if available.
			BDLiveRelay relay = BDLiveStatus.getRelay();
			// Timer runs every task on one thread. The wait below, up to 1*60*60*1000 = 3,600,000
			// ms (one hour), holds back all other queued tasks, including pings and log posts.
			if (relay != null)
			{
				// Wait for RCDb Client initialization if necessary.
				if (!relay.waitForClientStart(1 * 60 * 60 * 1000))
				{
					// RCDb Client execution not yet confirmed.
					Debug.log("BDLiveTimerTask", 16, "run(): " + "BDLiveClientXlet is not active.");
					// A client that has not started within the hour counts as disconnected, and
					// this Initialize task is not rescheduled.
					BDLiveStatus.setConnected(false);
					return;
				}
				
				// Perform a new initialization measurement.
				if (taskType == "Initialize")
				{
					// Perform actual server connection status update.
					updateConnectionStatus(relay);
					
					// Generate service and action call properties.
					Properties props = relay.getProperties("disney.bdlive.status.services.");
					if (props != null)
					{
						// Entries are numbered 0 to count-1, so for count=2 the keys
						// ...services.0.service and ...services.1.service are read. A missing or
						// non-numeric count reads as 0, and no service is called.
						int count = getPropertyAsInt(props, "disney.bdlive.status.services.count", 0);
						for (int index = 0; index < count; ++index)
						{
							// Parse the action info.
							String service = props.getProperty("disney.bdlive.status.services." + index + ".service");
							String version = props.getProperty("disney.bdlive.status.services." + index + ".version");
							// An entry lacking service or version is skipped without shifting the
							// others. The period is in seconds. A period of 0, a negative one or
							// one that cannot be parsed means the service is called once only.
							if (service != null && version != null)
							{
								// Specify a periodic service call.
								int period = getPropertyAsInt(props, "disney.bdlive.status.services." + index + ".period", 0);
								
								// Request parameters for service/action call.
								Properties parameters = null;
								// Pairs missing a key or value are skipped. If every pair is
								// skipped, an empty, non-null parameter set is still sent.
								int pcount = getPropertyAsInt(props, "disney.bdlive.status.services." + index + ".params.count", 0);
								if (pcount > 0)
								{
									parameters = new Properties();
									for (int pindex = 0; pindex < pcount; ++pindex)
									{
										String pkey = props.getProperty("disney.bdlive.status.services." + index + ".params." + pindex + ".key");
										String pvalue = props.getProperty("disney.bdlive.status.services." + index + ".params." + pindex + ".value");
										if (pkey != null && pvalue != null)
										{
											// Associate parameter with parameter set.
											parameters.setProperty(pkey, pvalue);
										}
										else
										{
											Debug.log("BDLiveTimerTask", 16, "performInitializeTask(): Parameter not properly defined: key=" + Debug.quote(pkey) + ", value=" + Debug.quote(pvalue));
										}
									}
								}
								
								// Generate an initial service action call.
								callServiceAction(relay, service, version, parameters);
								
								// Setup future service action calls.
								if (period > 0) { scheduleRepeatService(service, version, parameters, period); }
							}
							else
							{
								Debug.log("BDLiveTimerTask", 16, "performInitializeTask(): Service action not properly defined: service=" + Debug.quote(service) + ", version=" + Debug.quote(version));
							}
						}
						
						// Mark properties as ready.
						BDLiveStatus.setReady(true);
						
						// Create a periodic connected state check for network communication failures.
						long period = 1 * 60 * 1000L;
						// Ready was set even if no service was listed or every call failed, so it
						// means the list was processed. Pings start one period, 60,000 ms, after
						// now because a ping was just made.
						schedulePingServer(period);
					}
					else
					{
						// RCDb Client did not provide a list of services to contact.
						Debug.log("BDLiveTimerTask", 16, "performInitializeTask(): No response from RCDb Client.");
						// A missing service list leaves ready false and schedules no pings, so
						// nothing rechecks the connection until start() runs again after stop().
						BDLiveStatus.setConnected(false);
					}
					return;
				}
				
				// Update network connectivity status.
				if (taskType == "PingServer")
				{
					updateConnectionStatus(relay);
					return;
				}
				
				// Perform service post action.
				if (taskType == "PostAction")
				{
					// Every logged entry is posted under the fixed action name MenuActivate, with
					// the entry as the target.
					relay.postAction("MenuActivate", target);
					return;
				}
				
				// Perform a repeat service action.
				if (taskType == "RepeatService")
				{
					callServiceAction(relay, target, version, parameters);
					return;
				}
				
				// Display error for unhandled cases.
				Debug.log("BDLiveTimerTask", 16, "Unrecognized task type: " + Debug.quote(taskType));
			}
			else
			{
				// Undefined relay implies no RCDb Client xlet.
				Debug.log("BDLiveTimerTask", 16, "run(): " + "BDLiveRelay is undefined.");
				BDLiveStatus.setConnected(false);
			}
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
	}
	
	
	/**
	 *  Make a service/action call.
	 *
	 *  @param service Service name.
	 *  @param version Service version.
	 *  @param parameters Service call parameters.
	 */
	private static void callServiceAction(BDLiveRelay relay, String service, String version, Properties parameters)
	{
		try
		{
			if (relay != null && service != null && version != null)
			{
				// parameters is null when the service lists none.
				Properties results = relay.serviceAction(service, version, parameters);
				if (results != null)
				{
					// Merge set of service properties.
					BDLiveStatus.mergeProperties(results);
					
					// Update time zone from new set of service properties.
					String timeZoneID = results.getProperty("disney.geo.timezone");
					// Only a response carrying a time zone id changes the zone; otherwise the
					// earlier one stays in effect.
					if (timeZoneID != null)
					{
						BDLiveStatus.setCurrentTimeZone(timeZoneID);
					}
					
					// Check features for state change.
					int count = getPropertyAsInt(results, "disney.bdlive.status.features.count", 0);
					if (count > 0)
					{
						for (int index = 0; index < count; ++index)
						{
							String feature = results.getProperty("disney.bdlive.status.features." + index + ".name");
							if (feature != null)
							{
								Integer status = null;
								String sstatus = results.getProperty("disney.bdlive.status.features." + index + ".status");
								// A status other than disabled, enabled or retired is stored as
								// null, which reads the same as not yet acquired.
								if ("disabled".equals(sstatus)) { status = BDLiveStatus.FEATURE_DISABLED; }
								else if ("enabled".equals(sstatus)) { status = BDLiveStatus.FEATURE_ENABLED; }
								else if ("retired".equals(sstatus)) { status = BDLiveStatus.FEATURE_RETIRED; }
								else
								{
									Debug.log("BDLiveTimerTask", 16, "callServiceAction(): Unrecognized feature status: " + sstatus);
								}
								BDLiveStatus.setFeatureStatus(feature, status);
							}
						}
					}
				}
				else
				{
					// RCDb Client did not provide response to service action call.
					Debug.log("BDLiveTimerTask", 16, "callServiceAction(): No response from RCDb Client.");
					// A null response marks the connection down. A successful one does not mark it
					// up again; only the ping does that.
					BDLiveStatus.setConnected(false);
				}
			}
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
	}
	
	
	/**
	 *  Check a specific property for an integer value.
	 *
	 *  @param props Check target set of properties.
	 *  @param key Checked property key.
	 *  @param defaultValue Not used; zero is returned when the property is not available.
	 *  @return Property value as integer.
	 */
	private static int getPropertyAsInt(Properties props, String key, int defaultValue)
	{
		// Return value.
		int result = 0;
		
		// Check for property.
		if (props != null)
		{
			String string = props.getProperty(key);
			if (string != null)
			{
				try
				{
					// Negative values are returned as parsed, and the loops that use them then run
					// zero times.
					result = Integer.parseInt(string);
				}
				catch (NumberFormatException e)
				{
					// Ignore, assume zero.
					Debug.printStackTrace(e);
				}
			}
		}
		else
		{
			Debug.log("BDLiveTimerTask", 16, "getPropertyAsInt(): Properties not specified.");
		}
		return result;
	}
	
	
	/**
	 *  Perform connection ping and update the connected state.
	 *
	 *  @param relay Current BDLive relay instance.
	 */
	private static void updateConnectionStatus(BDLiveRelay relay)
	{
		// relay must be non-null, which run() checks before calling.
		BDLiveStatus.setConnected(relay.pingServer());
	}
	
	
	/**
	 *  Schedule periodic connection pings.
	 *
	 *  @param period Specifies the time in milliseconds between each ping.
	 */
	private static void schedulePingServer(long period)
	{
		try
		{
			// Setup periodic connection check task.
			StatusTask task = new StatusTask("PingServer");
			// The first ping waits one full period.
			BDLiveStatus.scheduleTask(task, period, period);
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
	}
	
	
	/**
	 *  Create a task for repeated service calls.
	 *
	 *  @param service Service name.
	 *  @param version Service version.
	 *  @param parameters Service call parameters.
	 *  @param period Specifies the time in seconds between each service call.
	 */
	private static void scheduleRepeatService(String service, String version, Properties parameters, int period)
	{
		try
		{
			// Setup repeated service call if periodic interval specified.
			if (service != null && version != null && period > 0)
			{
				// Convert repeat period from seconds to milliseconds.
				long repeatPeriod = 1L * period * 1000;
				
				// Create service call repeat task.
				StatusTask task = new StatusTask("RepeatService", service, version, parameters);

				// Repeat each interval after initial execution.
				BDLiveStatus.scheduleTask(task, repeatPeriod, repeatPeriod);
			}
		}
		catch (Throwable e)
		{
			Debug.printStackTrace(e);
		}
	}
}
