/*
 * Keeps a set of Android Handlers and posts Messages to each of them. Handlers can be added and
 * removed while a notify is iterating the set. Each Message is delivered on the Handler's own
 * looper thread rather than on the thread that calls notify.
 */
package org.lorberen.android.event;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class MessageEmitter {
	
	// screens add and remove their handlers on the main thread while the background thread
	// notifies them: the set is copied on write so that neither breaks the other
	private CopyOnWriteArraySet<Handler> _handlers;
	
	public MessageEmitter() {
		_handlers = new CopyOnWriteArraySet<Handler>();
	}
	
	public void addHandler(Handler h) {
		_handlers.add(h);
	}
	
	public void removeHandler(Handler h) {
		_handlers.remove(h);
	}
	
	public void notifyObserversWithMessage(Message m) {
		for(Handler h : _handlers) {
			// a message is queued once: each handler gets its own copy
			h.sendMessage(Message.obtain(m));
		}
	}
	
	public void notifyObservers(int messageType, int arg1, int arg2) {
		for(Handler h : _handlers) {
			// obtain(h) sets h as the message target, so each handler gets a separate Message.
			Message m = Message.obtain(h);
			m.what = messageType;
			m.arg1 = arg1;
			m.arg2 = arg2;
			h.sendMessage(m);			
		}
	}
	public void notifyObservers(int messageType, int arg1) {
		notifyObservers(messageType, arg1, 0);
	}
	public void notifyObservers(int messageType) {
		notifyObservers(messageType, 0, 0);
	}
	/**
	 * Sends what 0 with both args set to 0.
	 */
	public void notifyObservers() {
		notifyObservers(0, 0, 0);
	}

	public void notifyObservers(int messageType, Object obj) {
		for(Handler h : _handlers) {
			Message m = Message.obtain(h);
			m.what = messageType;
			m.obj = obj;
			h.sendMessage(m);			
		}
	}
	
}
