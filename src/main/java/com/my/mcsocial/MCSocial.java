package com.my.mcsocial;

import android.content.Context;

import com.my.AppResources;
import com.my.VKAppResources;

import java.util.List;

/**
 * Базовый класс SDK.
 * Содержит общие методы для работы с социальной сетью.
 */
public abstract class MCSocial {

    /** Фейсбук. **/
    public static final int FACEBOOK = 1;
    /** Твиттер. **/
    public static final int TWITTER = 2;
    /** Однокласчники. **/
    public static final int ODNOKLASSNIKI = 3;
    /** Mail.ru Mobile Platform. **/
    public static final int MAILRU = 4;
    /** Вконтакте. **/
    public static final int VKONTAKTE = 5;
    /** Google Plus. **/
    public static final int GOOGLE_PLUS = 6;
    /** Google PLay Games. **/
    public static final int GOOGLE_GAMES = 7;

    /**
     * Set once by init, and null until then.
     */
    private static Context mAppContext;

    /**
     * Интерфейс обратного вызова результата авторизации.
     */
    public interface LoginCallback {
        /**
         * Вызывается когда операция авторизации завершилась успешно.
         */
        void onSuccess(MCSocial social);

        /**
         * Вызывается, когда операция авторизации завершилась с ошибкой.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий авторизуемую социальную сеть.
         * @param ex Объект исключения, содеражащий информацию об ошибке.
         */
        void onError(MCSocial social, MCSocialException ex);
    }

    /**
     * Интерфейс обратного вызова результата выборки пользователей.
     * Предоставляет информацию о пользователе {@link MCSUser}.
     */
    public interface UserCallback {
        /**
         * Вызывается когда операция выборки пользователя завершилась успешно.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param user Экземпляр класса {@link MCSUser}, содеражащий информацию о пользователе.
         */
        void onSuccess(MCSocial social, MCSUser user);

        /**
         * Вызывается, когда операция выборки пользователя завершилась с ошибкой.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param ex Объект исключения, содеражащий информацию об ошибке.
         */
        void onError(MCSocial social, MCSocialException ex);
    }

    /**
     * Интерфейс обратного вызова результата выборки пользователей.
     * Предоставляет информацию о пользователе {@link MCSUser}.
     */
    public interface UserListCallback {
        /**
         * Вызывается когда операция выборки пользователя завершилась успешно.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param users Список экземпляров класса {@link MCSUser}, содеражащий информацию о пользователе.
         */
        void onSuccess(MCSocial social, List<MCSUser> users);

        /**
         * Вызывается, когда операция выборки пользователя завершилась с ошибкой.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param ex Объект исключения, содеражащий информацию об ошибке.
         */
        void onError(MCSocial social, MCSocialException ex);
    }

    /**
     * Интерфейс обратного вызова результата выборки списка друзей.
     * Предоставляет иденитфикаторы пользователей (аналог {@link UserCallback}).
     */
    public interface UserIdsCallback {
        /**
         * Вызывается когда операция выборки списка друзей завершилась успешно.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param userIds Список идентификаторов пользователей.
         */
        void onSuccess(MCSocial social, List<String> userIds);

        /**
         * Вызывается, когда операция выборки списка друзей завершилась с ошибкой.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param ex Объект исключения, содеражащий информацию об ошибке.
         */
        void onError(MCSocial social, MCSocialException ex);
    }

    /**
     * Интерфейс обратного вызова результата публикации на стене пользователя.
     * @see MCSPost
     */
    public interface PostOnWallCallback {
        /**
         * Вызывается когда операция публикации на стене пользователя завершилась успешно.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param post Экземпляр класса {@link MCSPost}, содеражащий информацию о публикации.
         */
        void onSuccess(MCSocial social, MCSPost post);

        /**
         * Вызывается, когда операция публикации на стене пользователя завершилась с ошибкой.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param ex Объект исключения, содеражащий информацию об ошибке.
         */
        void onError(MCSocial social, MCSocialException ex);
    }

    /**
     * Интерфейс обратного вызова результата приглашения пользователю друзей.
     * @see MCSInvite
     */
    public interface InviteFriendsCallback {
        /**
         * Вызывается когда операция отправки сообщений завершилась успешно.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param invite Экземпляр класса {@link MCSInvite}, содеражащий информацию о приглашении.
         */
        void onSuccess(MCSocial social, MCSInvite invite);

        /**
         * Вызывается, когда операция отправки сообщений завершилась с ошибкой.
         * @param social Экземпляр класса {@link MCSocial}, охватывающий запрашиваемую социальную сеть.
         * @param ex Объект исключения, содеражащий информацию об ошибке.
         */
        void onError(MCSocial social, MCSocialException ex);
    }

    /**
     * Runs only while no context is stored. Later calls do nothing, even with a different context,
     * while a null argument leaves the next call free to run again.
     */
    public static void init(Context appContext) {
        if (mAppContext == null) {
            mAppContext = appContext;

            // Every ExternalSDK must be registered before loadFromFile, so that its settings tag
            // has a reader when the file is parsed.
            MCSConfig.instance().registerExternalSDK(new MCSFacebook.ExternalSDK());
            MCSConfig.instance().registerExternalSDK(new MCSTwitter.ExternalSDK());
            MCSConfig.instance().registerExternalSDK(new MCSOdnoklassniki.ExternalSDK());
            MCSConfig.instance().registerExternalSDK(new MCSMailRu.ExternalSDK());
            MCSConfig.instance().registerExternalSDK(new MCSVKontakte.ExternalSDK());

            MCSConfig.instance().loadFromFile(appContext);

            // The isEnabled checks only give true after loadFromFile has read the app ids, so this
            // must stay after it. Resource contexts are set only for enabled networks.
            if (MCSFacebook.isEnabled()) {
                AppResources.context = appContext;
            }
            if (MCSVKontakte.isEnabled()) {
                VKAppResources.context = appContext;
            }

            MCSLog.i(String.format("MCSocialFactory initialized successfully. VERSION: %s; BUILD: %s",
                    MCSVersion.LIB_VERSION, MCSVersion.LIB_BUILD));
        }
    }

    /**
     * Returns null before init. MCSVKontakte reads it in its constructor, so instance() must not
     * be called before init.
     */
    protected static Context getAppContext() { return mAppContext; }

    /**
     * Возвращает данные авторизации.
     * @return Информация об авторизации {@link MCSAuthInfo}.
     */
    public abstract MCSAuthInfo getAuthInfo();

    /**
     * Возвращает идентификатор социальной сети.
     * @return Идентификатор социальной сети.
     */
    public abstract int socialId();

    /**
     * Пытается выполнить вход в социальную сеть.
     * @param callback Слушатель результатов попытки входа.
     */
    public abstract void login(LoginCallback callback);

    /**
     * Выполняет выход из социальной сети
     */
    public abstract void logout();

    /**
     * Проверяет актуальность текущей сессии.
     * @return true Активная сессия.
     * @return false Сессия не активна.
     */
    public abstract boolean isLoggedIn();

    /**
     * Запрашивает информацию о текущем пользователе.
     * Возвращает основную информацию о пользователе, см. {@link MCSUser}.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void getCurrentUser(UserCallback callback);

    /**
     * Запрашивает список идентификаторов пользователей.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void getFriendsIds(UserIdsCallback callback);

    /**
     * Запрашивает информацию о пользователе.
     * Возвращает основную информацию о пользователе, см. {@link MCSUser}.
     * @param id Идентифкатор пользователя.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void getUser(String id, UserCallback callback);

    /**
     * Запрашивает информацию о пользователе.
     * Возвращает основную информацию о пользователе, см. {@link MCSUser}.
     * @param ids Список идентифкаторов пользователя.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void getUsers(List<String> ids, UserListCallback callback);

    /**
     * Выполняет публикацию на стене пользователя.
     * @param post Данные публикации.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void postOnWall(MCSPost post, final PostOnWallCallback callback);

    /**
     * Выполняет публикацию на стене пользователя.
     * @param post Данные публикации.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void postOnWallDialog(MCSPost post, final PostOnWallCallback callback);

    /**
     * Выполняет приглашение пользователем друзей.
     * @param invite Данные приглашения.
     * @param callback Слушатель результатов запроса.
     */
    public abstract void inviteFriendsDialog(MCSInvite invite, final InviteFriendsCallback callback);
}
