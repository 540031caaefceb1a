/*
 * Wraps the Adman SDK for the showcaseGames format inside the MRGS extension base class. setParam
 * must supply a numeric slotId before init, or init returns without creating anything. init
 * creates or reuses an Adman instance for the given context and passes it the app, device and user
 * ids. It also registers a listener that forwards load and completion events to the optional
 * Delegate, then starts loading. The other methods act only while the extension is enabled and an
 * instance exists, and they log SDK exceptions instead of rethrowing them.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.my.android.adman.Adman;
import com.my.android.adman.AdmanListener;
import com.my.android.adman.AdmanParams;
import com.my.android.adman.providers.CustomParamsDataProvider;
import com.my.android.adman.resources.ShowcaseResources;

public class  MRGSAdman extends MRGSExtSDK {
	
	/**
	 * The current SDK instance. It is set to null after a failed init or start, which turns the
	 * other methods into no-ops until init succeeds again.
	 */
	private Adman _adman = null;
	private Integer _keyId = null;
	private Delegate _delegate = null;
	private Context _context = null;
	
	@Override
	void init(Context context) {
		super.init(context);
		
		if (isEnable() == false)
			return;
		
		if (_keyId == null)
			return;
		
		// An init with a different context from the last one destroys the existing instance so a
		// new one is built; the same context reuses the instance.
		if (_context != context)
			if (_adman != null) {
				try {
					Log.d("ADMAN++", "Destroy ");
					_adman.destroy();
				}
				catch (Throwable ex) {
					Log.e("Adman", "Destroy Exception " + ex.getMessage(), ex);
				}
				_adman = null;
			}
		
		if (_adman == null)
	    	_adman = new Adman(context);
		_context = context;
    
	    CustomParamsDataProvider customParams = new CustomParamsDataProvider();
	    customParams.setMrgsAppId(MRGSApplication.instance().getAppId());
	    customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());
	    customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());
	    
	    AdmanParams adParams = new AdmanParams(_keyId);
	    adParams.addFormat("showcaseGames");
	    adParams.setCustomParams(customParams);

	    try {
	    	// init, setListener and load share one try block; any failure drops the instance.
	    	_adman.init(adParams);
	    	_adman.setListener(new AdmanListener() {
				
				@Override
				public void onLoadComplete(int bannersCount, String[] formatsWithNotification) {
					boolean notification = false;
					MRGSLog.v("AdmanListener.OnLoadCompele " + bannersCount + " formatsWithNotification = " + formatsWithNotification);
					
					try {
						if (formatsWithNotification != null) {
		    			    for (String format : formatsWithNotification) {
		    			    	// notification becomes true if any listed format is showcaseGames;
		    			    	// e.g. {"x","showcaseGames"} gives true, and a null array leaves
		    			    	// it false.
		    			    	notification |= format.equals("showcaseGames");
		    			    }
		    			}
						// The delegate is told only when at least one banner was loaded.
						if (null != _delegate && bannersCount > 0) 
							_delegate.onLoadComplete(notification);
					}	
					catch (Throwable ex) {
						Log.e("Adman", "Listener onLoadComplete Exception " + ex.getMessage(), ex);
					}
				}
				
				@Override
				public void onLoadError() {
					Log.e("Adman", "OnLoadError");
				}
				
				@Override
				public void onError() {
					Log.e("Adman", "OnError");
				}
				
				@Override
				public void onComplete() {
					try {
						if (null != _delegate)
							_delegate.onViewComplete();
					}					
					catch (Throwable ex) {
						Log.e("Adman", "Listener onComplete Exception " + ex.getMessage(), ex);
					}
					Log.i("Adman", "OnComplete");
				}
			});
	    	_adman.load();
	    }
	    catch (Throwable ex) {
	    	Log.e("Adman", "Init Exception " + ex.getMessage(), ex);
	    	_adman = null;
	    }
	}

	@Override
	protected void setParam(String name, String val) {
		// Only slotId is used, and other names are ignored. A non-numeric value throws
		// NumberFormatException from Integer.valueOf.
		if (name.equals("slotId"))
			_keyId = Integer.valueOf(val);
	}

	

	@Override
	String getSdkName() {
		return "Adman";
	}

	void onStop() {
		if (isEnable() == false)
			return;
		
		if (null != _adman) {
			try {
				_adman.stop();
			}
			catch (Throwable ex) {
				Log.e("Adman", "Stop Exception " + ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * The delegate is stored even while the extension is disabled. The title is applied only when
	 * an instance exists and localName is non-null.
	 */
	void setDelegateAndName(Delegate delegate, String localName) {
		_delegate = delegate;
		if (isEnable() == false)
			return;
		
		if (_adman != null &&  null != localName) {
			try {
				ShowcaseResources.setTitle(localName);
			}
			catch (Throwable ex) {
				Log.e("Adman", "SetTitle Exception " + ex.getMessage(), ex);
			}
		}
	}
	
	void setTitle(String titleName) {
		if (isEnable() == false)
			return;
		
		if (_adman != null) {
			try {
				ShowcaseResources.setTitle(titleName);
			}
			catch (Throwable ex) {
				Log.e("Adman", "SetTitle Exception " + ex.getMessage(), ex);
			}
		}
	}
	

	void reload() {
		if (isEnable() == false)
			return;
		
		if (null != _adman) {
			try {
				_adman.load();
			}
			catch (Throwable ex) {
				Log.e("Adman", "Load Exception " + ex.getMessage(), ex);
			}
		}
	}
	
	void startShow() {
		if (isEnable() == false)
			return;
		
		if (null != _adman) {
			try {
				_adman.start("showcaseGames");
			}
			catch (Throwable ex) {
				Log.e("Adman", "Show Exception " + ex.getMessage(), ex);
			    // A failed start also discards the instance, unlike a failed reload or stop.
			    _adman = null;
			}
		}
	}
	
	/**
	 * Posts the teardown to the main looper of the saved context, so it runs later on the main
	 * thread. Because _adman is null by then, the following init builds a fresh instance.
	 */
	void reinit() {
		if (isEnable() == false)
			return;
		
		if (_adman != null && _context != null) {
			Handler mainHandler = new Handler(_context.getMainLooper());
			mainHandler.post(new Runnable() {
			    public void run() {
			    	try {
						if (!_adman.isDestroyed())
							_adman.destroy();
				    	_adman = null;		    	
				        init(_context);
			    	}
			    	catch (Throwable ex) {
			    		Log.e("Adman", "Reinit Exception" + ex.getMessage(), ex);
			    		_adman = null;
			    	}
			    }
			});
		}
	}
	
	/**
	 * Callbacks to the host. onLoadComplete reports whether showcaseGames carried a notification,
	 * and onViewComplete follows the SDK's completion event.
	 */
	public interface Delegate {
		void onViewComplete();
		void onLoadComplete(boolean hasNotification);
	}

}
