/*
 * Runs queued Facebook operations one at a time on a single worker thread that runs only while a
 * session is open. add() appends an operation and wakes the worker. start() launches a worker
 * bound to the given session, and pause() interrupts and clears it. For each operation the worker
 * calls prepare with that session on its own thread, then posts executeInUI to the main looper, so
 * operations run in the order they were added.
 */
package com.my.mcsocial;

import android.os.Handler;

import com.facebook.Session;

import java.util.LinkedList;
import java.util.List;

class MCSFbQueue {

	public interface QueueUIOperation {
		public void prepare(Session session);
		public void executeInUI();
	}
	
	private final List<QueueUIOperation> mOperations;
	private final Handler mMainHandler;
	private volatile Thread mThread;
	private final Object mEmptyLock;
	private Session mCurrentSession;
	
	public MCSFbQueue() {
		mOperations = new LinkedList<QueueUIOperation>();
		mEmptyLock = new Object();
		mMainHandler = new Handler(MCSocial.getAppContext().getMainLooper());
	}
	
	public void add(QueueUIOperation operation) {
		MCSLog.i("Operation added to MCSFbQueue");
		synchronized (mOperations) {
			mOperations.add(operation);
		}
		synchronized (mEmptyLock) {
			mEmptyLock.notifyAll();
		}
	}
	
	public synchronized void start(Session withSession) {
		// A start while a worker exists keeps that worker and its earlier session.
		if(mThread == null) {
			mCurrentSession = withSession;
			mThread = new Thread(new QueueRunnable());
			mThread.start();
		}
	}
	
	public synchronized void pause() {
		if(mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}
	
	private class QueueRunnable implements Runnable {
		@Override
		public void run() {
			// A worker that pause() has replaced or cleared ends, even when start() has run again.
			while(mThread == Thread.currentThread()) {
				final QueueUIOperation op;
				synchronized (mOperations) {
					if(mOperations.size() > 0) {
						// The head is taken and removed under one lock, so no operation runs
						// twice.
						op = mOperations.get(0);
						mOperations.remove(0);
					}
					else {
						op = null;
					}
				}
				if(op == null) {
					// Operations queue is empty,
					// we need to sleep until element appear
					try {
						synchronized (mEmptyLock) {
							// Re-check under the lock so an add() made meanwhile is not missed
							boolean empty;
							synchronized (mOperations) {
								empty = mOperations.isEmpty();
							}
							if(empty)
								mEmptyLock.wait();
						}
					}
					catch (InterruptedException ex) {
						// An interrupt from pause lands here, and the loop condition then ends
						// this worker.
						MCSLog.error("Error while waiting for EmptyLock in MCSFbQueue", ex);
					}
				}
				else {
					MCSLog.v("Executing operation in MCSFbQueue");
					op.prepare(mCurrentSession);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								op.executeInUI();
							}
							catch(Exception ex) {
								// Exceptions from the UI step are caught and logged so they do not
								// propagate on the main thread.
								MCSLog.error("Fail to execute operation from Facebook Queue.", ex);
							}
						}
					});
				}
			}
		}
	}
}
