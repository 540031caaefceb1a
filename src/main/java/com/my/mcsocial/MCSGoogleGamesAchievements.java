/*
 * Wraps the Google Play Games achievements API in operations that are queued and answer through
 * small callback interfaces. Each public method builds an anonymous
 * MCSGoogleQueue.GoogleUIOperation and adds it to the shared mQueue. The work happens in execute,
 * which receives a GoogleApiClient, issues one Games.Achievements call and maps the asynchronous
 * result onto the caller's callback. Errors come back by three routes: a failed result status
 * becomes an MCSocialException with code -1, an MCSocialException handed to the operation's
 * onError is forwarded as is, and a ConnectionResult handed to onConnectionFailed becomes a
 * not-logged-in or connection exception. The class keeps no state besides the queue.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.List;

/**
 * Методы для работы с системой достижений в Google Play Games.
 */
public class MCSGoogleGamesAchievements {

    /**
     * Package-private, so instances are created inside com.my.mcsocial and handed the queue that
     * every operation of this instance is added to.
     */
    MCSGoogleGamesAchievements(MCSGoogleQueue queue) {
        mQueue = queue;
    }

    /**
     * Result of getList: onSuccess gets one MCSAchievement per entry of the loaded buffer, in
     * buffer order, and onError gets the failure from whichever of the three error routes was
     * taken.
     */
    public interface AchievementListCallback {
        void onSuccess(List<MCSAchievement> achievements);
        void onError(MCSocialException exception);
    }

    /**
     * Возвращает список всех достижений данного приложения
     * @param forceLoad не брать кэшированные данные
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */

    public void getList(final boolean forceLoad, final AchievementListCallback callback) {
        // getList itself only enqueues the operation; the achievements reach the caller later,
        // through callback, once the queue runs execute.
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // forceLoad is passed straight to the Games API, which decides whether cached data
                // may be used; the outcome arrives through setResultCallback, not as the return
                // value of load.
                Games.Achievements.load(googleClient, forceLoad)
                        .setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                        if (loadAchievementsResult.getStatus().isSuccess()) {
                            final AchievementBuffer buffer = loadAchievementsResult.getAchievements();
                            // The list is sized to the buffer count up front; an empty buffer
                            // yields an empty list that still goes to onSuccess, so an app with no
                            // achievements is reported as success.
                            final List<MCSAchievement> achievements = new ArrayList<MCSAchievement>(buffer.getCount());
                            for (int i = 0; i < buffer.getCount(); i++) {
                                Achievement ach = buffer.get(i);
                                // Each library Achievement is wrapped in MCSAchievement, the type
                                // callers keep and later pass to unlock, reveal, increment and
                                // setSteps, which read its achievementId().
                                achievements.add(new MCSAchievement(ach));
                            }
                            callback.onSuccess(achievements);
                        }

                        else {
                            // Any non-success status, whatever its own code, is reported with the
                            // fixed code -1 and this message; the library status itself is not
                            // passed to the caller.
                            callback.onError(new MCSocialException(-1, "Не удалось получить ачивки"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                // An MCSocialException delivered to this operation is forwarded to the caller
                // unchanged.
                callback.onError(e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED both mean the player has to sign in
                // first, so both give MCSNotLoggedInException; any other code, for example
                // NETWORK_ERROR, is wrapped whole in MCSGoogleConnectionException so the caller
                // can still read the ConnectionResult.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                    result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                }
                else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * showAll has no success method: opening the screen produces no data, so only errors are
     * reported here.
     */
    public interface ShowAchievementsCallback {
        void onError(MCSocialException exception);
    }

    /**
     * Отображает экран со списком достижений игрока. Если игрока необходимо ожидать авторизации,
     * то этот метод вернет ошибку
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void showAll(final ShowAchievementsCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // The achievements screen is started from whichever Activity MCSLifecycle
                // currently reports, and it is launched only when such an Activity exists.
                Activity activity = MCSLifecycle.currentActivity();
                if (activity != null) {
                    final Intent intent = Games.Achievements.getAchievementsIntent(googleClient);
                    // Request code 1 is what that Activity's onActivityResult receives when the
                    // screen closes; the leaderboard screens use 2 and 3, so the codes differ
                    // across these classes.
                    final int requestCode = 1;
                    activity.startActivityForResult(intent, requestCode);
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Same connection-failure mapping as in getList, so callers can handle a player
                // who is not signed in the same way for every achievement operation.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                }
                else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }


    /**
     * Shared by unlock, reveal, increment and setSteps; onSuccess carries no data because the
     * update result is only checked, not returned.
     */
    public interface AchievementCallback {
        void onSuccess();
        void onError(MCSocialException exception);
    }

    /**
     * Разблокировать достижение для внутриигрового достижения
     * @param achievement Ранее полученный объект внутриигрового достижения
     * @param callback ссылка на обработчик завершения метода
     */
    public void unlock(final MCSAchievement achievement, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // The Immediate variant reports back through a PendingResult, and that result is
                // what lets the status and the achievement id be checked below.
                PendingResult<Achievements.UpdateAchievementResult> result =
                        Games.Achievements.unlockImmediate(googleClient, achievement.achievementId());
            result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().isSuccess()) {
                            String id = updateAchievementResult.getAchievementId();
                            // onSuccess is reported when the status succeeded and the id in the
                            // result equals the id of the achievement that was requested.
                            if (id.equals(achievement.achievementId())) {
                                callback.onSuccess();
                            }
                        }
                        else {
                            // As in getList, the failure is reduced to code -1 and a fixed
                            // message.
                            callback.onError(new MCSocialException(-1, "Не удалось разблокировать ачивку"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);

            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                    result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                }
                else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Сделать достижение видимым для игрока.
     * @param achievement Ранее полученный объект внутриигрового достижения
     * @param callback ссылка на обработчик завершения метода
     */
    public void reveal(final MCSAchievement achievement, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // revealImmediate asks for a hidden achievement to become visible to the player;
                // the outcome is decided by the same status and id check as in unlock.
                Games.Achievements.revealImmediate(googleClient, achievement.achievementId())
                        .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().isSuccess()) {
                            String id = updateAchievementResult.getAchievementId();
                            // The id in the result is compared with the requested one before
                            // success is reported.
                            if (id.equals(achievement.achievementId())) {
                                callback.onSuccess();
                            }
                        }
                        else {
                            callback.onError(new MCSocialException(-1,
                                    "Не удалось ачивку сделать видимой для игрока"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);

            }


            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                }
                else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Увеличить значение многоэтапной ачивки на определенное количество этапов.
     * @param achievement Ранее полученный объект внутриигрового достижения
     * @param steps Числовое значение на которое будет увеличиваться количество шагов до
     *              выполнению достижения
     * @param callback ссылка на обработчик завершения метода
     */
    public void increment(final MCSAchievement achievement, final int steps,
                          final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // steps is a delta added to the achievement's current progress; for example
                // progress 3 with steps 2 asks the server for 5.
                Games.Achievements.incrementImmediate(googleClient, achievement.achievementId(),
                                                      steps)
                        .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                            @Override
                            public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                                if (updateAchievementResult.getStatus().isSuccess()) {
                                    String id = updateAchievementResult.getAchievementId();
                                    // Success requires both a successful status and a matching
                                    // achievement id, as in unlock and reveal.
                                    if (id.equals(achievement.achievementId())) {
                                        callback.onSuccess();
                                    }
                                }
                                else {
                                    callback.onError(new MCSocialException(-1,
                                            "Не удалось увеличить значение многоэтапной ачивки"));
                                }
                            }
                        });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);

            }
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                }
                else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Устанавливает значение многоэтапной ачивки на определенное количество этапов.
     * @param achievement Ранее полученный объект внутриигрового достижения
     * @param steps Числовое значение которое будет установлено
     * @param callback ссылка на обработчик завершения метода
     */
    public void setSteps(final MCSAchievement achievement, final int steps,
                          final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // Unlike increment, steps here is the target count rather than a delta: with
                // progress 3, setSteps with 5 and increment with 2 both ask for the value 5.
                Games.Achievements.setStepsImmediate(googleClient, achievement.achievementId(),
                                                     steps)
                        .setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                            @Override
                            public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                                if (updateAchievementResult.getStatus().isSuccess()) {
                                    String id = updateAchievementResult.getAchievementId();
                                    if (id.equals(achievement.achievementId())) {
                                        callback.onSuccess();
                                    }
                                }
                                else {
                                    // The failure message differs from increment's so the two
                                    // operations can be told apart; the code is -1 in both.
                                    callback.onError(new MCSocialException(-1,
                                            "Не удалось установить значение многоэтапной ачивки"));
                                }
                            }
                        });
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);

            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Connection failures are mapped the same way as in every other operation of this
                // class.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                }
                else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * The only field; set once in the constructor and used by every operation this instance
     * creates.
     */
    final private MCSGoogleQueue mQueue;
}
