// Stand-in for the SAF framework (cn.salesuite.saf): where an event handler runs.
package cn.salesuite.saf.eventbus;

public enum ThreadMode {
	/** On the thread that posts the event. */
	PostThread,
	/** Off the main thread: on the bus's worker if posted from the main thread, else on the posting thread. */
	BackgroundThread
}
