/*
 * Wraps the Google Play Games leaderboards API in queued operations: listing leaderboards, opening
 * their screens, submitting a score and loading scores page by page. Each public method adds an
 * anonymous MCSGoogleQueue.GoogleUIOperation to mQueue; its execute issues one Games.Leaderboards
 * call with the GoogleApiClient it is given and turns the asynchronous result into a callback. The
 * score queries deliver an MCSLeaderboardScoreList holding the leaderboard id and the library's
 * LeaderboardScoreBuffer, and getMoreScores needs such a list, from getTopScores,
 * getPlayerCenteredScores or an earlier getMoreScores, to load the next or previous page. In every
 * method failures come back by three routes: a failed status with code -1, a forwarded
 * MCSocialException, or a connection failure mapped to a not-logged-in or connection exception.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Методы для работы с платформой социальных таблиц игровых рейтингов Google Play Games.
 */
public class MCSGoogleGamesLeaderboards {

    /**
     * Package-private constructor; the given queue receives every operation this instance creates.
     */
    MCSGoogleGamesLeaderboards(MCSGoogleQueue queue) {
        mQueue = queue;
    }

    /**
     * Values for the pageDirection argument of getMoreScores; the int is handed to loadMoreScores
     * unchanged.
     */
    public static final int PAGE_DIRECTION_NEXT = 0;

    public static final int PAGE_DIRECTION_PREV = 1;

    /**
     * Values for the timeSpan argument of getCurrentPlayerScore, getTopScores and
     * getPlayerCenteredScores; the int reaches the Games API unchanged.
     */
    public static final int TIME_SPAN_DAILY = 0;

    public static final int TIME_SPAN_WEEKLY = 1;

    public static final int TIME_SPAN_ALL_TIME = 2;

    /**
     * Values for the collection argument of the same score queries, again passed to the Games API
     * unchanged.
     */
    public static final int COLLECTION_PUBLIC = 0;

    public static final int COLLECTION_SOCIAL = 1;

    /**
     * Result of getList: onSuccess gets one MCSLeaderboard per entry of the loaded buffer, in
     * buffer order.
     */
    public interface LeaderboardListCallback {
        void onSuccess(List<MCSLeaderboard> leaderboards);
        void onError(MCSocialException exception);
    }

    /**
     * Возвращает список всех игровых таблиц указанного приложения
     * @param forceLoad Не использовать кэш и загузить данные с сервера
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */

    public void getList(final boolean forceLoad, final LeaderboardListCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // loadLeaderboardMetadata loads the leaderboards' definitions, not their scores;
                // forceLoad decides whether the library may answer from cache.
                PendingResult<Leaderboards.LeaderboardMetadataResult> result =
                        Games.Leaderboards.loadLeaderboardMetadata(googleClient, forceLoad);
                result.setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {
                    @Override
                    public void onResult(Leaderboards.LeaderboardMetadataResult
                                                 leaderboardMetadataResult) {
                        if (leaderboardMetadataResult.getStatus().isSuccess()) {
                            final LeaderboardBuffer buffer = leaderboardMetadataResult.getLeaderboards();
                            final List<MCSLeaderboard> leaderboards =
                                    new ArrayList<MCSLeaderboard>(buffer.getCount());
                            // An empty buffer gives an empty list that still goes to onSuccess, so
                            // an app without leaderboards is reported as success.
                            for (int i = 0; i < buffer.getCount(); i++) {
                                Leaderboard lb = buffer.get(i);
                                // Each Leaderboard is wrapped in MCSLeaderboard, whose
                                // leaderboardId() is what show, submitScore and the score queries
                                // read.
                                leaderboards.add(new MCSLeaderboard(lb));
                            }
                            callback.onSuccess(leaderboards);
                        }
                        else {
                            // Any failed status is reported with the fixed code -1 and this
                            // message; the library status is not passed on.
                            callback.onError(new MCSocialException(-1,
                                    "Не удалось получить список рейтингов игроков"));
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
                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED both give MCSNotLoggedInException; any
                // other code is wrapped with its ConnectionResult in MCSGoogleConnectionException.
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
     * Used by showAll and show; there is no success method because opening a screen has no result
     * to report.
     */
    public interface ShowLeaderboardCallback {
        void onError(MCSocialException exception);
    }

    /**
     * Отображает экран со списком рейтингов игроков для данного приложения. Если игрока
     * необходимо ожидать авторизации, то этот метод вернет ошибку
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void showAll(final ShowLeaderboardCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // The screen is launched from the Activity MCSLifecycle currently reports, and
                // only when one exists.
                Activity activity = MCSLifecycle.currentActivity();
                if (activity != null) {
                    final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googleClient);
                    // Request code 2 is what the Activity's onActivityResult receives for the
                    // all-leaderboards screen, distinct from 1 for achievements and 3 for a single
                    // leaderboard.
                    final int requestCode = 2;
                    activity.startActivityForResult(intent, requestCode);
                }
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
     * Отображает содержимое рейтинга игроков для данного приложения. Если игрока
     * необходимо ожидать авторизации, то этот метод вернет ошибку
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void show(final MCSLeaderboard leaderboard, final ShowLeaderboardCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                Activity activity = MCSLifecycle.currentActivity();
                if (activity != null) {
                    // Opens one leaderboard, identified by the id of an MCSLeaderboard such as one
                    // returned by getList.
                    final Intent intent = Games.Leaderboards.getLeaderboardIntent(googleClient,
                                                    leaderboard.leaderboardId());
                    // Request code 3 lets onActivityResult tell this single-leaderboard screen
                    // apart from the all-leaderboards screen, which uses 2.
                    final int requestCode = 3;
                    activity.startActivityForResult(intent, requestCode);
                }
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
     * onSuccess carries no data; the submission result is only checked against the requested
     * leaderboard.
     */
    public interface SubmitScoreCallback {
        void onSuccess();
        void onError(MCSocialException exception);
    }

    /**
     * Установить значение игрового счета для данной рейтинговой таблицы
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void submitScore(final MCSLeaderboard leaderboard, final long score,
                            final SubmitScoreCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {

                // The score is a long and goes to the Games API as is, so large values pass
                // without narrowing.
                PendingResult<Leaderboards.SubmitScoreResult> result =
                        Games.Leaderboards.submitScoreImmediate(googleClient,
                                leaderboard.leaderboardId(), score);
                result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.SubmitScoreResult submitScoreResult) {
                        if (submitScoreResult.getStatus().isSuccess()) {
                            // The ScoreSubmissionData names the leaderboard the score was posted
                            // to, which is compared with the requested one.
                            ScoreSubmissionData scoreData = submitScoreResult.getScoreData();
                            String id = scoreData.getLeaderboardId();
                            if (id.equals(leaderboard.leaderboardId())) {
                                // onSuccess is reported when the status succeeded and the
                                // leaderboard id in the submission data equals the requested id.
                                callback.onSuccess();
                            }
                        }
                        else {
                            // A failed status becomes code -1 with this message, as in the other
                            // operations.
                            callback.onError(new MCSocialException(-1,
                                    "Не удалось отправить игровые очки"));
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
     * Result of getCurrentPlayerScore: a single MCSLeaderboardScore for the signed-in player.
     */
    public interface GetScoreCallback {
        void onSuccess(MCSLeaderboardScore score);
        void onError(MCSocialException exception);
    }

    /**
     * Загрузить игровые очки текущего игрока для данной рейтинговой таблицы
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void getCurrentPlayerScore(final MCSLeaderboard leaderboard, final int timeSpan,
                                      final int collection,
                                      final GetScoreCallback callback) {

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {
                // Loads only the current player's own entry for the given timeSpan and collection,
                // for example TIME_SPAN_WEEKLY with COLLECTION_SOCIAL.
                PendingResult<Leaderboards.LoadPlayerScoreResult> result =
                        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(googleClient,
                                leaderboard.leaderboardId(), timeSpan, collection);
                result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                        if (loadPlayerScoreResult.getStatus().isSuccess()) {
                            LeaderboardScore score = loadPlayerScoreResult.getScore();
                            // The library LeaderboardScore is wrapped in MCSLeaderboardScore
                            // before it is handed to the caller.
                            callback.onSuccess(new MCSLeaderboardScore(score));

                        }
                        else {
                            callback.onError(new MCSocialException(-1,
                            "Не удалось получить результат текущего игрока в рейтинге"));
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
                // Connection failures use the same mapping as every other operation in this class.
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
     * Загрузить игровые очки группы игроков с топовыми результатами для данной рейтинговой таблицы
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void getTopScores(final MCSLeaderboard leaderboard, final int timeSpan,
                             final int collection, final int maxResult, final boolean forceLoad,
                             final GetScoreListCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {

                // loadTopScores asks for up to maxResult entries from the top of the table; for
                // example maxResult 25 asks for ranks 1 to 25, and forceLoad true skips the cache.
                PendingResult<Leaderboards.LoadScoresResult> result =
                        Games.Leaderboards.loadTopScores(googleClient,
                                leaderboard.leaderboardId(), timeSpan, collection, maxResult,
                                forceLoad);
                result.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

                    @Override
                    public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                        if (loadScoresResult.getStatus().isSuccess()) {
                            // The leaderboard reported in the result is compared with the
                            // requested one before the scores are handed on.
                            Leaderboard lb = loadScoresResult.getLeaderboard();
                            String id = lb.getLeaderboardId();
                            if (id.equals(leaderboard.leaderboardId())) {

                                final LeaderboardScoreBuffer buffer = loadScoresResult.getScores();
                                // The requested id and the buffer go into MCSLeaderboardScoreList,
                                // whose leaderboardId() and buffer() getMoreScores reads to load
                                // further pages.
                                callback.onSuccess(new MCSLeaderboardScoreList(leaderboard.leaderboardId(), buffer));
                            }
                        }
                        else {
                            // A failed status becomes code -1; the same message is used by all
                            // three score-list queries.
                            callback.onError(new MCSocialException(-1,
                                    "Не удалось загрузить результаты игроков"));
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
     * Загрузить игровые очки текущего игрока с соседними позициями в рейтинге
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void getPlayerCenteredScores(
        final MCSLeaderboard leaderboard, final int timeSpan, final int collection,
        final int maxResult, final boolean forceLoad,
        final MCSGoogleGamesLeaderboards.GetScoreListCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {

                // loadPlayerCenteredScores asks for a window of up to maxResult entries around the
                // current player's rank instead of from the top, with the same timeSpan,
                // collection and forceLoad meaning as getTopScores.
                PendingResult<Leaderboards.LoadScoresResult> result =
                        Games.Leaderboards.loadPlayerCenteredScores(googleClient,
                                leaderboard.leaderboardId(), timeSpan, collection, maxResult,
                                forceLoad);
                result.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

                    @Override
                    public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                        if (loadScoresResult.getStatus().isSuccess()) {
                            Leaderboard lb = loadScoresResult.getLeaderboard();
                            String id = lb.getLeaderboardId();
                            // Same leaderboard-id check as getTopScores before the list is built.
                            if (id.equals(leaderboard.leaderboardId())) {

                                LeaderboardScoreBuffer buffer = loadScoresResult.getScores();
                                // The result has the same shape as getTopScores, so getMoreScores
                                // can page from either.
                                callback.onSuccess(new MCSLeaderboardScoreList(leaderboard.leaderboardId(), buffer));
                            }
                        }
                        else {
                            callback.onError(new MCSocialException(-1,
                                    "Не удалось загрузить результаты игроков"));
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
     * Shared by getTopScores, getPlayerCenteredScores and getMoreScores; the list it delivers can
     * be passed back to getMoreScores to keep paging.
     */
    public interface GetScoreListCallback {
        void onSuccess(MCSLeaderboardScoreList result);
        void onError(MCSocialException exception);
    }

    /**
     * Получить результаты следующей/предыдущей страницы рейтинга от предыдущего запроса к
     * лидерборду (методы getTopScores или getPlayerCenteredScores).
     * @param callback Ссылка на код который будет вызван после выполнения этой операции
     */
    public void getMoreScores(final MCSLeaderboardScoreList previousResult,
                              final int maxResult, final int pageDirection,
                              final GetScoreListCallback callback) {

        // Needs a previousResult produced by one of the score-list queries, because paging
        // continues from that result's buffer rather than from a leaderboard id.
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient googleClient) {

                // pageDirection picks the page: after a top-25 load, maxResult 25 with
                // PAGE_DIRECTION_NEXT asks for the following entries, and PAGE_DIRECTION_PREV for
                // the ones before.
                PendingResult<Leaderboards.LoadScoresResult> result =
                        Games.Leaderboards.loadMoreScores(googleClient, previousResult.buffer(),
                                maxResult, pageDirection);
                result.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

                    @Override
                    public void onResult(Leaderboards.LoadScoresResult loadScoresResult) {
                        if (loadScoresResult.getStatus().isSuccess()) {
                            Leaderboard lb = loadScoresResult.getLeaderboard();
                            String id = lb.getLeaderboardId();
                            // The check uses the id kept in previousResult, and the new list gets
                            // that same id, so a chain of getMoreScores calls keeps matching page
                            // after page.
                            if (id.equals(previousResult.leaderboardId())) {

                                LeaderboardScoreBuffer buffer = loadScoresResult.getScores();
                                // The new list wraps the buffer of this page, so the next
                                // getMoreScores call continues from here rather than from the
                                // first query.
                                callback.onSuccess(new MCSLeaderboardScoreList(previousResult.leaderboardId(), buffer));
                            }
                        }
                        else {
                            callback.onError(new MCSocialException(-1,
                                    "Не удалось загрузить результаты игроков"));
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
                // Connection failures are mapped the same way here as in the other leaderboard
                // operations.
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
     * The only field; set once in the constructor and used by every operation this instance adds.
     */
    final private MCSGoogleQueue mQueue;
}
