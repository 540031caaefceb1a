package com.my.mcsocial;

import java.util.Calendar;

/**
 * Описание пользователя.
 * Содержит основную информацию о пользователе, например, фото, имя, дата рождения и т.д.
 */
public class MCSUser {

    private int mSocialId;
    private MCSDate mBirthDate;
    private String mLocation;
    private String mGender;

    private String mUserId;
    private String mNick;
    private String mFullName;
    private String mFirstName;
    private String mLastName;
    private String mMiddleName;

    /**
     * Every string starts as "" and the birth date as MCSDate(0, 0, 0). Getters therefore return
     * non-null values unless setId, setBirthDate, setLocation or setGender later store null.
     */
    public MCSUser(int socialId) {
        mSocialId = socialId;
        mGender = "";
        mLocation = "";
        mMiddleName = "";
        mLastName = "";
        mFirstName = "";
        mFullName = "";
        mNick = "";
        mUserId = "";
        mBirthDate = new MCSDate(0, 0, 0);
    }

    /**
     * Возвращает идентификатор социальной сети.
     * @return Идентификатор социальной сети.
     */
    public int socialId() {
        return mSocialId;
    }

    /**
     * Возвращает идентификатор пользователя в социальной сети.
     * @return Идентификатор пользователя.
     */
    public String userId() {
        return mUserId;
    }

    /**
     * Возвращает ник пользователя.
     * @return Ник пользователя.
     */
    public String nick() {
        return mNick;
    }

    /**
     * Возвращает полное имя пользователя, включая имя, фамилию и отчество.
     * @return Полное имя пользователя.
     */
    public String fullName() {
        return mFullName;
    }

    /**
     * Возвращает имя пользователя.
     * @return Имя.
     */
    public String firstName() {
        return mFirstName;
    }

    /**
     * Возвращает фамилию пользователя.
     * @return Фамилия.
     */
    public String lastName() {
        return mLastName;
    }

    /**
     * Возвращает отчество пользователя, если есть.
     * @return Отчество/
     */
    public String middleName() {
        return mMiddleName;
    }

    /**
     * Возвращает дату рождения пользователя.
     * @return Дата рождения пользователя.
     */
    public MCSDate birthDate() {
        return mBirthDate;
    }

    /**
     * Возвращает URL аватара указанного размера.
     * Если в социальной сети нет аватара подходящего размера, то выбирается больший по размеру.
     * @param width Ширина картинки.
     * @param height Высота картинки.
     * @return URL аватара пользователя.
     */
    public String getAvatarUrl(int width, int height) {
        // The base class holds no photo data and returns "". MCSVkUser overrides this with its
        // stored photo URLs.
        return "";
    }

    /**
     * Возвращает местоположение пользователя.
     * @return Местоположение пользователя.
     */
    public String location() {
        return mLocation;
    }

    /**
     * Возвращает пол пользователя.
     * @return Пол пользовательля. Может принимать значение: "male", "female".
     */
    public String gender() {
        return mGender;
    }

    /**
     * Возвращает возраст пользователя.
     * @return Возраст пользователя.
     */
    public int age() {
        // Returns 0 when the birth date is null or not isComplete(). Otherwise the year difference
        // drops by one if this year's birthday has not come yet. For example, born 10 May 2000 and
        // today 9 May 2020 gives 19.
        int diff = 0;
        if (mBirthDate != null && mBirthDate.isComplete()) {
            Calendar dob = Calendar.getInstance();
            dob.setTime(mBirthDate.toDate());
            Calendar today = Calendar.getInstance();
            diff = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                diff--;
            } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)) {
                if (today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
                    diff--;
                }
            }
        }
        return diff;
    }

    void setId(String id) { mUserId = id; }

    /**
     * Null arguments are stored as "", so the name getters stay non-null.
     */
    void setName(String nick, String fullName, String firstName, String lastName, String middleName) {
        mNick = nick == null ? "" : nick;
        mFullName = fullName == null ? "" : fullName;
        mFirstName = firstName == null ? "" : firstName;
        mLastName = lastName == null ? "" : lastName;
        mMiddleName = middleName == null ? "" : middleName;
    }

    void setBirthDate(MCSDate birthDate) { mBirthDate = birthDate; }

    void setLocation(String location) { mLocation = location; }

    void setGender(String gender) { mGender = gender; }

    /**
     * Equal only when the other user has a non-empty id that matches this one. A user with a null
     * or empty id is never equal to anything, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MCSUser) {
            MCSUser u = (MCSUser)o;
            if (u.userId() != null && u.userId().length() != 0) {
                return u.userId().equals(userId());
            }
        }
        return false;
    }

    /** Matches equals: users with the same id share a hash code. */
    @Override
    public int hashCode() {
        return userId() != null ? userId().hashCode() : 0;
    }
}
