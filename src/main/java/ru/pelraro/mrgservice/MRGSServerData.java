package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

/** Data the MRGS server keeps for the player (bonuses), handed to the app's delegate. */
public class MRGSServerData {
	public interface MRGSServerDataDelegate {
		void loadServerDataDidFinished(MRGSMap serverData);
		void loadPromoBannersDidFinished(MRGSMap promoBanners);
	}

	private static MRGSServerData _instance = null;

	MRGSServerDataDelegate _delegate;

	public static synchronized MRGSServerData instance() {
		if (_instance == null)
			_instance = new MRGSServerData();
		return _instance;
	}

	/**
	 * Asks the server for the current user's data in the background; an answer holding bonuses
	 * reaches the delegate on the main thread as one batch.
	 */
	void load() {
		final MRGSMap get = new MRGSMap("action", "serverData", "userId", MRGSUsers.instance().getCurrentUserId());
		MRGSTransferManager.execute(new Runnable() {
			public void run() {
				final MRGSMap answer = MRGSJson.mapWithString(MRGSTransferManager.request(new MRGSMap("GET", get)));
				if (answer == null)
					return;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Object bonuses = answer.objectForKey("bonuses");
						if (_delegate != null && bonuses instanceof MRGSList && !((MRGSList) bonuses).isEmpty())
							_delegate.loadServerDataDidFinished(answer);
					}
				});
			}
		});
	}

	/** Tells the server which bonus keys the game's informer shows ("key1,key2..." as the game gives them). */
	public void bonusInformer(String keys) {
		MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "bonusInformer", "userId", MRGSUsers.instance().getCurrentUserId()),
				"POST", new MRGSMap("keys", keys)));
	}
}
