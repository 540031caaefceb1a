package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

/**
 * Runs operations first-in first-out on one worker thread. execute, onSuccess and onError all run
 * on that worker.
 */
class MCSOkQueue {
	private volatile Thread mThread;
	private final List<OkOperation> mOperations = new LinkedList<OkOperation>();
	private final Object mEmptyLock = new Object();
	private final Odnoklassniki mOdnoklassniki;
	private final Context mContext;

	MCSOkQueue( Odnoklassniki mOdnoklassniki, Context mContext) {
		this.mOdnoklassniki = mOdnoklassniki;
		this.mContext = mContext;
	}

	public void add( OkOperation operation ) {
		MCSLog.i( "Operation added to MCSOkQueue" );
		synchronized( mOperations ) {
			mOperations.add( operation );
		}
		synchronized( mEmptyLock ) {
			mEmptyLock.notifyAll();
		}
	}
	
	public synchronized void start() {
		if( mThread == null ) {
			mThread = new Thread( new QueueRunnable() );
			mThread.start();
		}
	}
	
	/**
	 * Clearing mThread ends the run loop. The interrupt wakes a worker blocked in wait().
	 */
	public synchronized void stop() {
		if( mThread != null ) {
			mThread.interrupt();
			mThread = null;
		}
	}

	/**
	 * Returns null for error 102 so the caller refreshes the token and retries once. A failed call
	 * or an unreadable answer is thrown to the caller, which reports it once.
	 */
	private JSONObject executeOperation(OkOperation operation) throws IOException, JSONException {
		JSONObject res = null;
		try{
			String result = operation.execute(mOdnoklassniki);
			// Wrap a top-level array response so it can be parsed as an object
			if (result.startsWith("[")) {
				result = "{ array: " + result + "}";
			}
			res = new JSONObject(result);
			if (res.has("error_code")) {
				int error_code = res.getInt("error_code");
				// 102: access token has to be refreshed
				if (error_code == 102) {
					res = null;
				}
			}
		} catch (IOException e) {
			MCSLog.error( "Fail to execute OkOperation in MCSOkQueue", e );
			throw e;
		} catch (JSONException e) {
			MCSLog.error( "Fail to parse OkOperation response in MCSOkQueue", e );
			throw e;
		}
		return res;
	}

	interface OkOperation {
		String execute(Odnoklassniki ok) throws IOException;
		void onSuccess(JSONObject result) throws  JSONException;
		void onError(MCSocialException exception);
	}

	/**
	 * Blocks the worker for up to 120 s. Returns true only if the SDK reported a new token. Else the
	 * error is reported here, once: by the listener, or on timeout after the listener is removed.
	 * The one-element array lets the listener hand the result back, and the latch makes that write
	 * visible after await.
	 */
	private boolean refreshTokenSync(final OkOperation operation) throws InterruptedException  {
		final CountDownLatch lock = new CountDownLatch(1);
		final boolean[] success = new boolean[]{false};

		mOdnoklassniki.setTokenRequestListener(new OkTokenRequestListener() {
			@Override public void onSuccess(String newToken) {
				mOdnoklassniki.removeTokenRequestListener();
				success[0] = true;
				lock.countDown();
			}
			
			@Override public void onError() {
				mOdnoklassniki.removeTokenRequestListener();
				operation.onError( new MCSNotLoggedInException() );
				lock.countDown();
			}
			
			@Override public void onCancel() {
				mOdnoklassniki.removeTokenRequestListener();
				operation.onError(new MCSUserCancelException());
				lock.countDown();
			}
		});
		
		mOdnoklassniki.refreshToken( mContext );
		
		if (!lock.await(120, TimeUnit.SECONDS)) {
			mOdnoklassniki.removeTokenRequestListener();
			operation.onError(new MCSocialException(-1, "Fail to refresh access token"));
		}
		return success[0];
	}
	
	private class QueueRunnable implements Runnable {
		@Override
		public void run() {
			// A worker that stop() has replaced or cleared ends, even when start() has run again.
			while( mThread == Thread.currentThread() ) {
				OkOperation operation = null;
				synchronized( mOperations ) {
					if( mOperations.size() > 0 ) {
						// Takes the oldest operation.
						operation = mOperations.get(0);
						mOperations.remove(0);
					}
				}
				if( operation == null ) {
					try {
						synchronized (mEmptyLock) {
							// Re-check under the lock so an add() made meanwhile is not missed
							boolean empty;
							synchronized (mOperations) {
								empty = mOperations.isEmpty();
							}
							if (empty)
								mEmptyLock.wait();
						}
					} catch (InterruptedException e) {
						MCSLog.error( "Error while waiting for EmptyLock in MCSOkQueue", e );
					}
				} else {
					MCSLog.v("Executing operation in MCSOkQueue");
					try {
						JSONObject res = executeOperation(operation);
						if (res == null) {
							// At most one refresh and one retry per operation. A failed refresh
							// has reported its error.
							if (!refreshTokenSync(operation)) {
								continue;
							}
							res = executeOperation(operation);
						}
						if (res != null) {
							operation.onSuccess(res);
						} else {
							operation.onError(new MCSocialException(-1, "Fail to execute response or refresh access token"));
						}
					} catch (Exception e) {
						MCSLog.error("Fail to parse OkOperation response in MCSOkQueue", e);
						operation.onError(new MCSocialException(e));
					}
				}
			}
		}
	}
}
