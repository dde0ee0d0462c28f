package org.daltenia.client.asynch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.log.CLog;

/**
 * Holds the one per-JVM generator, created in the static initializer. A daemon thread ticks about
 * every 20 ms to run due runnables, call heartbeat listeners, and send the dalteniaNoActivity and
 * second-heartbeat messages.
 */
public class ClientMessageGenerator implements IMessageBusConstants {

	static int TIMERSLEEPDURATION = 20;

	public class MyTimer implements Runnable {

		/**
		 * Read by initialize(), which starts a new thread whenever this is false.
		 */
		boolean i_isRunning = true;

		long i_lastProcessing = -1;

		public void run() {
			i_isRunning = true;
			;
			CLog.L.log(CLog.LL_INF, "Central thread for creating timer events is started");
			try {
				while (true) {
					if (m_stopTimer) {
						i_isRunning = false;
						return;
					}

					Thread.currentThread();
					Thread.sleep(TIMERSLEEPDURATION);
					Date now = new Date();
					long nowLong = now.getTime();

					// when the time was shifted, the last timer and last activity need to be corrected

					if (i_lastProcessing > 0) {
						long difference = nowLong - i_lastProcessing;
						// A jump back of more than 10 s or forward of more than 30 s is taken as a
						// clock change. The reference times are shifted by the jump minus one
						// normal sleep, so no burst of messages fires. Example: clock set 60000 ms
						// ahead gives difference 59980, and the idle count stays as it was.
						if (difference < -10000L || difference > 30000L) {
							difference = difference-TIMERSLEEPDURATION; // means: last difference (normal cases) is corrected
							m_lastSecondTimer = new Date(m_lastSecondTimer.getTime() + difference);
							m_lastActivity = new Date(m_lastActivity.getTime() + difference);
							resetHeartbeatListeners(difference);

						}
					}
					i_lastProcessing = nowLong;

					// Walks backwards so remove(i) does not skip the following entry. An entry
					// runs on the event queue on the first tick after its time, and a failing
					// entry is dropped silently.
					synchronized (m_syncher) {
						for (int i = m_toInvoke.size() - 1; i >= 0; i--) {
							try {
								InvokeInfo ii = m_toInvoke.get(i);
								if (nowLong > ii.i_at) {
									m_toInvoke.remove(i);
									CCStaticContext.getInstance().invokeLater(ii.i_runnable);
								}
							} catch (Throwable t) {

							}
						}
					}

					invokeHeartbeatListeners();

					// calculate time since last activity
					long noActivityInSeconds = (now.getTime() - m_lastActivity.getTime()) / 1000;
					// could get negative if user changed system clock ... ignore in this case!
					if (m_lastActivityWasChanged && m_lastNoActivityInSeconds < noActivityInSeconds) {
						// Sends one message per elapsed second, so a late tick still sends every
						// count. Example: last 3 and now 6 sends dalteniaNoActivity4(), 5() and 6().
						// Nothing is sent before the first recorded activity.
						for (long i = m_lastNoActivityInSeconds + 1; i <= noActivityInSeconds; i++) {
							Message m = new Message("dalteniaNoActivity" + i + "()");
							MessageBusFactory.getInstance().sendMessage(m);
						}
					}
					// Stored even when it falls after new activity, so counting restarts from the
					// lower value.
					m_lastNoActivityInSeconds = noActivityInSeconds;

					// fire second heartbeat
					if ((now.getTime() - m_lastSecondTimer.getTime()) >= 1000) {
						Message m = new Message("dalteniaHeartbeatSeccond()");
						MessageBusFactory.getInstance().sendMessage(m);
						// Set to now rather than plus 1000, so a late tick delays later heartbeats
						// instead of catching up.
						m_lastSecondTimer = now;
					}

				}
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Error in central timer", t);
				CLog.L.log(CLog.LL_INF, "Thread is continued - this is the central timer thread!");
				// The thread ends after any error, and a new one is started from the event queue.
				CCStaticContext.getInstance().invokeLater(new Runnable() {
					public void run() {
						CLog.L.log(CLog.LL_INF, "Creating new timer thread");
						s_instance.startTimerThread(); // this runs in event queue - so we are sure that the timer will
						// be created before anybody else does something via the messagebus
					}
				});
				i_isRunning = false;
			}
		}
	}

	final Object m_syncher = new Object(); // we do not want to expose our internal structures to external "syncing"

	Date m_lastActivity = new Date();
	boolean m_lastActivityWasChanged = false;

	Date m_lastSecondTimer = new Date();

	long m_lastNoActivityInSeconds = 0;

	MyTimer m_timer = new MyTimer();

	boolean m_stopTimer = false;

	Set<IHeartbeatListener> m_heartbeatListeners = new HashSet<IHeartbeatListener>();

	class InvokeInfo {
		Runnable i_runnable;
		long i_at;
	}

	List<InvokeInfo> m_toInvoke = new ArrayList<InvokeInfo>();

	/**
	 * called from method initialize, exists only once per JVM
	 */
	public ClientMessageGenerator() {
		try {
			m_eventBridge = new ClientMessageGeneratorEventBridge(this);

			// start timing by thread watchfully ...
			startTimerThread();
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Client message generator (part of asynch messages bus) couls not be started", t);
		}
	}

	ClientMessageGeneratorEventBridge m_eventBridge;

	private void startTimerThread() {
		// start thread creating central timing events (dalteniaHearbeatSecond + dalteniaNoActivity<Sec>)
		CLog.L.log(CLog.LL_INF, "Central thread for creating timer, starting...");
		Thread t = new Thread(m_timer);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * returns the single instance of the client message generator
	 */
	public static ClientMessageGenerator getInstance() {
		return s_instance;
	}

	static ClientMessageGenerator s_instance; // single instance!

	static {
		initialize();
	}

	public static void initialize() {

		if (s_instance == null) s_instance = new ClientMessageGenerator();

		try {

			// the timer thread must be always running!
			if (s_instance.m_timer.i_isRunning == false) {
				// timer was stopped for some reason - restart
				CLog.L.log(CLog.LL_INF, "Timer thread is not running - it is restarted as consequence");
				s_instance.startTimerThread();
			}

		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems whene initializing ClientMessageGenerator", t);
		}

	}

	/**
	 * The stop flag is checked only once per tick, so the thread ends within one sleep.
	 * getInstance() returns null until initialize() is called again.
	 */
	public static void destroy() {
		try {
			s_instance.m_stopTimer = true;
			s_instance.m_eventBridge.destroy();
			s_instance.m_eventBridge = null;
			s_instance = null;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problems whene destroying ClientMessageGenerator", t);
		}
	}

	public Date getLastActivity() {

		return m_lastActivity;
	}

	public void addHeartbeatListener(IHeartbeatListener listener) {
		synchronized (m_syncher) {
			m_heartbeatListeners.add(listener);
		}
	}

	public void removeHeartbeatListener(IHeartbeatListener listener) {
		synchronized (m_syncher) {
			m_heartbeatListeners.remove(listener);
		}
	}

	/**
	 * Precision is one timer tick, and a date already past runs on the next tick.
	 */
	public void invokeRunnableAt(Runnable runnable, Date atDate) {
		InvokeInfo ii = new InvokeInfo();
		ii.i_runnable = runnable;
		ii.i_at = atDate.getTime();
		synchronized (m_syncher) {
			m_toInvoke.add(ii);
		}
	}

	public void updateLastActivity() {
		m_lastActivity = new Date();
		m_lastActivityWasChanged = true;
	}

	private void invokeHeartbeatListeners() {

		// copy listeners
		IHeartbeatListener[] listeners;
		// Takes a snapshot under the lock so listeners can add or remove themselves while being
		// called.
		synchronized (m_syncher) {
			listeners = new IHeartbeatListener[m_heartbeatListeners.size()];
			m_heartbeatListeners.toArray(listeners);
		}

		// do it OUTSIDE the synchronized block indpendent from list changes:
		// - the change method remove/add return immediately
		// - if listener is removed, then the latest signal can get through
		for (IHeartbeatListener listener : listeners) {
			try {
				listener.reactOnHeartbeat();
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_WAR, "Error in hearbeat listener: " + t.toString());
			}
		}

	}

	private void resetHeartbeatListeners(long difference) {

		CLog.L.log(CLog.LL_INF, "Major time shift was detected: " + difference);

		CLog.L.log(CLog.LL_INF, "Sending reset signal to all heartbeat listeners");

		IHeartbeatListener[] listeners;
		synchronized (m_syncher) {
			listeners = new IHeartbeatListener[m_heartbeatListeners.size()];
			m_heartbeatListeners.toArray(listeners);
		}

		for (IHeartbeatListener listener : listeners) {
			try {
				listener.reactOnReset(difference);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_WAR, "Error in hearbeat listener: " + t.toString());
			}
		}

	}
}
