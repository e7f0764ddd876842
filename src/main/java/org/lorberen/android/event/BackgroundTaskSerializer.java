/*
 * Runs submitted Runnables one at a time, in the order added, on one background thread that starts
 * when the singleton is first built. addTask appends to pendingTasks and wakes the worker. The
 * worker removes tasks from the head under the same list monitor. Before each task it posts
 * ACTIONS_PENDING to registered handlers, and it posts NO_ACTION_PENDING whenever it finds the
 * list empty. An optional recurrent task is queued again after the list has stayed empty for a
 * whole period.
 */
package org.lorberen.android.event;

import java.util.LinkedList;

public class BackgroundTaskSerializer extends MessageEmitter {
	
	private static volatile BackgroundTaskSerializer _instance;
	
	public static final int ACTIONS_PENDING = -10;
	public static final int NO_ACTION_PENDING = -11;
	public static final int EXCEPTION = -12;
		
	//recurrent action
	private Runnable recurrentTask;
	private long recurrentTaskPeriod = 0;
	
	private final LinkedList<Runnable> pendingTasks;
	
	
	public static BackgroundTaskSerializer getInstance() {
		if(_instance == null) {
			synchronized(BackgroundTaskSerializer.class) {
				if(_instance == null) {
					_instance = new BackgroundTaskSerializer();
				}
			}
		}
		return _instance;
	}
	
	
	private BackgroundTaskSerializer() {
		pendingTasks = new LinkedList<>();
		// The worker thread starts here, so the singleton has exactly one.
		taskLoop();
	}
	
	
	public void addTask(final Runnable r) {
		synchronized(pendingTasks) {
			pendingTasks.addLast(r);
			pendingTasks.notifyAll();
		}
	}
	
	private void taskLoop() {
		new Thread(new Runnable() { @Override
			public void run() {
				while(true) {
					Runnable r = pick();
					//if null, no new message available
					if(r == null) {
						notifyObservers(NO_ACTION_PENDING);
						synchronized(pendingTasks) {
							//a task added since pick() runs now, not after the next wait
							if(!pendingTasks.isEmpty()) {
								continue;
							}
							try {
								if(recurrentTaskPeriod>0) {
									pendingTasks.wait(recurrentTaskPeriod);
									// An addTask wakes the wait early with a non-empty list, so
									// the recurrent task is re-queued only after a full idle
									// period, e.g. 60000 ms with nothing added.
									if(pendingTasks.isEmpty()) {
										addTask(recurrentTask);
									}
								} else {
									pendingTasks.wait();
								}
							} catch (InterruptedException e) { /* no big deal */ }
						}
						continue;
					}
					notifyObservers(ACTIONS_PENDING);
					
					try {
						r.run();
					} catch( RuntimeException e) {
						//if its a RuntimeException generated from a TopGrasException, plays with this ! 
						Throwable cause = e.getCause();
						// A RuntimeException whose cause implements UserDisplayableException is
						// sent to handlers as EXCEPTION with the cause as obj; any other
						// RuntimeException is only printed. In both cases the loop goes on.
						if(cause != null) {
							if( cause instanceof UserDisplayableException) {
								notifyObservers(EXCEPTION,cause);
								continue;
							}
						}
						e.printStackTrace();
					}
				}
			}
		}, "BackgroundTaskSerializer").start();
	}
	
	private Runnable pick() {
		Runnable r = null;
		synchronized(pendingTasks) {
			if( ! pendingTasks.isEmpty()) {
				r = pendingTasks.removeFirst();
			}
		}
		return r;
	}

	/**
	 * This replaces any earlier recurrent task. A period of 0 or less makes the idle wait
	 * unbounded, so the task then runs only this once.
	 */
	public void setRecurrentTask( final Runnable task, long millis) {
		this.recurrentTask = task;
		this.recurrentTaskPeriod = millis;
		this.addTask(task); //this one should be executed asap		
	}

	
}
