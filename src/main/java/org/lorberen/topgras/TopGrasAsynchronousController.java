/*
 * Gives TopGrasController calls that return at once. Each call queues a task on the
 * BackgroundTaskSerializer that runs the matching TopGrasBaseController method on the worker
 * thread. A TopGrasException is wrapped in a RuntimeException so that the serializer finds it as
 * the cause and posts it to handlers as EXCEPTION. The declared TopGrasException is therefore
 * never thrown to the caller here. Because there is one worker, queued calls run strictly in
 * order, e.g. a login queued before loadQuotes completes first.
 */
package org.lorberen.topgras;

import android.content.Context;
import android.os.Handler;

import org.lorberen.android.event.BackgroundTaskSerializer;
import org.lorberen.topgras.data.Person;
import org.lorberen.topgras.data.Quote;

public class TopGrasAsynchronousController implements TopGrasController {
	
	final TopGrasBaseController ctl;
	final BackgroundTaskSerializer ser;
	
	private static final long REFRESH_PERIOD_SECONDS = 60;
	
	
	private static volatile TopGrasAsynchronousController _instance;
	public static TopGrasAsynchronousController getInstance() {
		if(_instance == null) {
			synchronized(TopGrasBaseController.class) {
				if(_instance == null) {
					_instance = new TopGrasAsynchronousController();
				}
			}
		}
		return _instance;
	}
	
	private TopGrasAsynchronousController() {
		ctl = TopGrasBaseController.getInstance();
		ser = BackgroundTaskSerializer.getInstance();
	}
	
	
	@Override
	public void plusOne(final Quote q) throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.plusOne(q);
				} catch (TopGrasException e) {
					// The wrapped exception becomes getCause(), which is what the serializer's
					// UserDisplayableException test inspects.
					rethrowRuntimeException(e);
				}
			}
		});		
	}

	@Override
	public void minusOne(final Quote q) throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.minusOne(q);
				} catch (TopGrasException e) {
					rethrowRuntimeException(e);
				}
			}
		});		
	}

	@Override
	public void denounce(final Person author, final String quote) throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.denounce(author, quote);
				} catch (TopGrasException e) {
					rethrowRuntimeException(e);
				}
			}
		});		
	}
	
	
	@Override
	public void login(final String username, final String password) throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.login(username, password);
				} catch (TopGrasException e) {
					rethrowRuntimeException(e);
				}
			}
		});		
	}
	
	@Override
	public void logout() throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.logout();
				} catch (TopGrasException e) {
					rethrowRuntimeException(e);
				}
			}
		});		
	}

	
	@Override
	public void loadQuotes() throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.loadQuotes();
				} catch (TopGrasException e) {
					rethrowRuntimeException(e);
				}
			}
		});	
	}

	@Override
	public void loadUsers() throws TopGrasException {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				try {
					ctl.loadUsers();
				} catch (TopGrasException e) {
					rethrowRuntimeException(e);
				}
			}
		});	
	}

	@Override
	public void getUserInfos() {
		ser.addTask(new Runnable() {
			@Override
			public void run() {
				ctl.getUserInfos();
			}
		});	
	}

	
	/**
	 * register a handler to be notified when asyncronous action are submited.
	 * This should be tied to the activity progress indicator, the value
	 * is based on the transmitted message what value which should equal one of 
	 * two values 
	 * - BackgroundTaskSerializer.ACTIONS_PENDING when a task is started or another one is started,
	 * - BackgroundTaskSerializer.NO_ACTION_PENDING when there is no more job to be done.   
	 * @param h Handler to register
	 */
	public void addAsyncronousActionPendingListener(Handler h) {
		// These handlers receive the serializer's ACTIONS_PENDING, NO_ACTION_PENDING and EXCEPTION
		// messages, not the data model's messages.
		ser.addHandler(h);
	}

	public void removeAsyncronousActionPendingListener(Handler h) {
		ser.removeHandler(h);
	}

	private void rethrowRuntimeException(Exception e) {
		throw new RuntimeException(e);
	}

	@Override
	public void init(final Context ctx) {
		// 1000*60 gives a period of 60000 ms. The init task is queued at once and then again after
		// each minute in which no other task is queued.
		ser.setRecurrentTask(new Runnable() {
			@Override
			public void run() {
				ctl.init(ctx);
			}
		}, 1000*REFRESH_PERIOD_SECONDS);
	}
}
