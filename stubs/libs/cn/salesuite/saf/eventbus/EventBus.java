// Stand-in for the SAF framework (cn.salesuite.saf): a simple publish/subscribe bus for @Subscribe methods.
package cn.salesuite.saf.eventbus;

import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EventBus {

	private static final String TAG = "EventBus";

	private static class Subscriber {
		final Object target;
		final Method method;
		final ThreadMode mode;
		volatile boolean active = true;

		Subscriber(Object target, Method method, ThreadMode mode) {
			this.target = target;
			this.method = method;
			this.mode = mode;
		}
	}

	/** Registered objects, including those without handlers, so register is idempotent. */
	private final List<Object> registered = new ArrayList<Object>();
	private final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
	private final ExecutorService background = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "EventBus-background");
			t.setDaemon(true);
			return t;
		}
	});

	public synchronized void register(Object subscriber) {
		for (Object o : registered) {
			if (o == subscriber) {
				return;
			}
		}
		registered.add(subscriber);
		for (Method m : subscriber.getClass().getMethods()) {
			Subscribe s = m.getAnnotation(Subscribe.class);
			if (s != null && m.getParameterTypes().length == 1) {
				m.setAccessible(true);
				subscribers.add(new Subscriber(subscriber, m, s.value()));
			}
		}
	}

	public synchronized void unregister(Object subscriber) {
		for (int i = registered.size() - 1; i >= 0; i--) {
			if (registered.get(i) == subscriber) {
				registered.remove(i);
			}
		}
		for (Subscriber s : subscribers) {
			if (s.target == subscriber) {
				s.active = false;
				subscribers.remove(s);
			}
		}
	}

	/** Delivers to every handler whose parameter type is the event's class. */
	public void post(final Object event) {
		for (final Subscriber s : subscribers) {
			if (s.method.getParameterTypes()[0] != event.getClass()) {
				continue;
			}
			if (s.mode == ThreadMode.BackgroundThread && Looper.myLooper() == Looper.getMainLooper()) {
				background.execute(new Runnable() {
					public void run() {
						try {
							invoke(s, event);
						} catch (Throwable t) {
							Log.e(TAG, "handler failed: " + s.method, t);
						}
					}
				});
			} else {
				invoke(s, event);
			}
		}
	}

	private static void invoke(Subscriber s, Object event) {
		if (!s.active) {
			return;
		}
		try {
			s.method.invoke(s.target, event);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
