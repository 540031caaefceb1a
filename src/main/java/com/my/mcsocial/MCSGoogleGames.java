/*
 * Exposes Google Play Games as an MCSocial network through one shared instance. Each request
 * becomes an operation added to an MCSGoogleQueue, with three handlers: execute with a client,
 * onError, and onConnectionFailed. The queue is given a fresh client builder at construction, on
 * login with a named account, and whenever the lifecycle reports a new activity. A sign-in failure
 * that has a resolution is passed to MCSGoogleActivity through its static fields, and that
 * activity's callback reconnects the queue.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;

import java.util.List;

public class MCSGoogleGames extends MCSocial {
	private static MCSGoogleGames mInstance;
	
	/**
	 * Returns null while MCSGooglePlus is disabled. The first call made while it is enabled
	 * creates the instance, and synchronized keeps concurrent first calls from creating two.
	 */
	public static synchronized MCSGoogleGames instance() {
		if (mInstance == null && MCSGooglePlus.isEnabled()) {
			mInstance = new MCSGoogleGames();
		}
		return mInstance;
	}
	
	private final MCSGoogleQueue mQueue = new MCSGoogleQueue();
	private MCSGoogleGamesAchievements mAchievements;
	private MCSGoogleGamesLeaderboards mLeaderboards;
	
	/**
	 * Starts the queue with the current activity and the default account. It then registers for
	 * activity changes so the client builder is rebuilt for each new activity.
	 */
	private MCSGoogleGames() {
		mQueue.init(createApiClientBuilder(MCSLifecycle.currentActivity(), null));
		MCSLifecycle.registerListener(new ActivityListener());
	}
	
	/**
	 * Created lazily and shares this object's queue, so achievement calls use the same client as
	 * sign-in.
	 */
	public MCSGoogleGamesAchievements achievements() {
		if (mAchievements == null) {
			mAchievements = new MCSGoogleGamesAchievements(mQueue);
		}
		return mAchievements;
	}
	
	public MCSGoogleGamesLeaderboards leaderboards() {
		if (mLeaderboards == null) {
			mLeaderboards = new MCSGoogleGamesLeaderboards(mQueue);
		}
		return mLeaderboards;
	}
	
	/**
	 * Always null here; a token is only obtained through getAuthInfoAsync.
	 */
	@Override
	public MCSAuthInfo getAuthInfo() {
		return null;
	}

	@Override public int socialId() { return MCSocial.GOOGLE_GAMES; }
	
	@Override
	public void login(LoginCallback callback) {
		// An account is picked only when exactly one is available. With zero or several, null is
		// passed and the queue keeps its current client builder.
		String account = null;
		String[] accounts = MCSGoogleAccount.getAvailableAccounts();
		if (accounts.length == 1) {
			account = accounts[0];
		}
		login(account, callback);
	}

	public void login(final String account, final LoginCallback callback) {
		// A non-empty account rebuilds the queue's client for that account before the login
		// operation is queued.
		if (account != null && account.length() > 0) {
			mQueue.init(createApiClientBuilder(MCSLifecycle.currentActivity(), account));
		}
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				callback.onSuccess(MCSGoogleGames.this);
				MCSocialTracker.instance().trackLogin(MCSGoogleGames.this);
			}
			@Override
			public void onError(MCSocialException exc) {
				callback.onError(MCSGoogleGames.this, exc);
			}
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				// With a resolution, the statics are set before the activity starts, because
				// MCSGoogleActivity reads them in onCreate. When that activity succeeds, the queue
				// client is connected again before the caller hears success and the login is
				// tracked. Without a resolution, the caller gets MCSGoogleConnectionException.
				if (connectionResult.hasResolution()) {
					MCSGoogleActivity.connectionResult = connectionResult;
					MCSGoogleActivity.callback = new MCSGoogleActivity.Callback() {
						@Override
						public void onSuccess() {
							mQueue.connectApiClient();
							callback.onSuccess(MCSGoogleGames.this);
							MCSocialTracker.instance().trackLogin(MCSGoogleGames.this);
						}
						@Override
						public void onError(MCSocialException exc) {
							callback.onError(MCSGoogleGames.this, exc);
						}
					};
					Activity activity = MCSLifecycle.currentActivity();			
					Intent intent = new Intent(activity, MCSGoogleActivity.class);				
					activity.startActivity(intent);
				}
				else {
					callback.onError(MCSGoogleGames.this,
							new MCSGoogleConnectionException(connectionResult));
				}
	        }
		});
	}
	
	@Override
	public void logout() {
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(final GoogleApiClient client) {
				// The queue is stopped before sign-out. The client is disconnected only once the
				// sign-out result arrives, whether that result is a success or a failure.
				mQueue.stop();
				Games.signOut(client).setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							MCSLog.i("Successfully logout from Google Play Games");
						}
						else {
							MCSLog.error("Fail to logout from Google Play Games");
						}
						client.disconnect();
					}
				});					
			}
			@Override
			public void onError(MCSocialException exc) {
				MCSLog.error("Fail to logout from Google Play Games", exc);
			}
			// A failed connection is logged as already signed out and is not reported as an error.
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				MCSLog.i("Already logged out from Google Play Games");
			}
		});
	}
	
	/**
	 * Always false; the actual state comes from isLoggedInAsync.
	 */
	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public void getCurrentUser(final UserCallback callback) {
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				// A null player is reported as a generic MCSocialException with code -1.
				Player player = Games.Players.getCurrentPlayer(client);
				if (player != null) {
					MCSUser mcsUser = MCSGoogleGamesUser.fromPlayer(player);
					callback.onSuccess(MCSGoogleGames.this, mcsUser);
					MCSocialTracker.instance().sendUserInfo(MCSGoogleGames.this, mcsUser);
				}
				else {
					callback.onError(MCSGoogleGames.this, new MCSocialException(-1,
							"Не удалось получить текущего пользователя"));
				}
			}
			@Override
			public void onError(MCSocialException exc) {
				callback.onError(MCSGoogleGames.this, exc);
			}
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				// Sign-in-required and resolution-required codes map to MCSNotLoggedInException,
				// and any other code maps to MCSGoogleConnectionException. Unlike login, no
				// resolution screen is shown here.
				if (connectionResult.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED &&
						connectionResult.getErrorCode() != ConnectionResult.RESOLUTION_REQUIRED) {
					callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(connectionResult));
				}
				else {
					callback.onError(MCSGoogleGames.this, new MCSNotLoggedInException());
				}
			}
		});
	}

	@Override
	public void getFriendsIds(UserIdsCallback callback) {
	}

	@Override
	public void getUser(final String id, final UserCallback callback) {
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				Games.Players.loadPlayer(client, id).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
					@Override
					public void onResult(Players.LoadPlayersResult result) {
						// Success needs a buffer that holds exactly one non-null player. Zero
						// players, several players, a null entry or a null buffer all end in
						// MCSNotFoundException. The buffer is closed after the user is built and
						// before any error callback.
						boolean error = true;
						PlayerBuffer players = result.getPlayers();
						if (players != null && players.getCount() == 1) {
							Player player = players.get(0);
							if (player != null) {
								error = false;
								callback.onSuccess(MCSGoogleGames.this, MCSGoogleGamesUser.fromPlayer(player));
							}
						}
						if (players != null) {
							players.close();
						}
						if (error) {
							callback.onError(MCSGoogleGames.this, new MCSNotFoundException("user", id));
						}
					}
				});
			}
			@Override
			public void onError(MCSocialException exc) {
				callback.onError(MCSGoogleGames.this, exc);
			}
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				if (connectionResult.getErrorCode() != ConnectionResult.SIGN_IN_REQUIRED &&
						connectionResult.getErrorCode() != ConnectionResult.RESOLUTION_REQUIRED) {
					callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(connectionResult));
				}
				else {
					callback.onError(MCSGoogleGames.this, new MCSNotLoggedInException());
				}
			}
		});
	}
	
	@Override
	public void getUsers(List<String> ids, UserListCallback callback) {
	}

	@Override
	public void postOnWall(MCSPost post, PostOnWallCallback callback) {
		
	}
	
	@Override
	public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
		
	}

	@Override
	public void inviteFriendsDialog(MCSInvite invite, InviteFriendsCallback callback) {
		
	}
	
	public void isLoggedInAsync(final MCSGooglePlus.IsLoggedInCallback callback) {
		mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
			@Override
			public void execute(GoogleApiClient client) {
				// The user counts as logged in when the client reports an account name. Every
				// failure path answers false.
				String accountName = Games.getCurrentAccountName(client);
				callback.onResult(accountName != null);
			}
			@Override
			public void onError(MCSocialException exc) {
				callback.onResult(false);
			}
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				callback.onResult(false);
			}
		});
	}
	
	public void getAuthInfoAsync(final MCSGooglePlus.GetAuthInfoCallback callback) {
		// Runs off the main thread because GoogleAuthUtil.getToken blocks. Success is posted to
		// the main handler, and on an exception so is null.
		mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {
			@Override
			public void execute(GoogleApiClient client, Handler mainHandler) {
				try {
					String accessToken = GoogleAuthUtil.getToken(MCSocial.getAppContext(),
							Games.getCurrentAccountName(client), "oauth2:https://www.googleapis.com/auth/games");
					final MCSAuthInfo authInfo = new MCSAuthInfo(socialId(), accessToken, null, 0L);
					mainHandler.post(new Runnable() {
						@Override public void run() { callback.onResult(authInfo); }
					});
				}
				catch (Exception exc) {
					mainHandler.post(new Runnable() {
						@Override public void run() { callback.onResult(null); }
					});
				}
			}
			// These two handlers answer null directly, not through the main handler that execute
			// uses.
			@Override
			public void onError(MCSocialException exc) {
				callback.onResult(null);
			}
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				callback.onResult(null);
			}
		});
	}
	
	/* Внутренние классы и функции */
	
	static GoogleApiClient.Builder createApiClientBuilder(Context context, String account) {
		// A null context falls back to the application context. The connecting popup is turned
		// off, and a null or empty account selects the default account.
		Context ctx = (context != null) ? context : getAppContext();
		Games.GamesOptions options = Games.GamesOptions.builder()
				.setShowConnectingPopup(false)
				.build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(ctx)
                .addApi(Games.API, options)
                .addScope(Games.SCOPE_GAMES);
        
        //Выбираем аккаунт
        if (account != null && account.length() > 0) {
        	builder.setAccountName(account);
        }
        else {
        	builder.useDefaultAccount();
        }
        
        return builder;
	}
	
	private final class ActivityListener implements MCSLifecycle.ActivityListener {

		@Override
		public void onActivityChanged(Activity activity) {
			// A new activity rebuilds the client with no account name, so the default account is
			// used. A null activity only disconnects the current client.
			if (activity != null) {
				mQueue.init(createApiClientBuilder(activity, null));
			}
			else {
				mQueue.disconnectApiClient();
			}
		}
		
	}

}
