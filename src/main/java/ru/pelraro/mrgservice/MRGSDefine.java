package ru.pelraro.mrgservice;

public class MRGSDefine {
	/** Signing key of log service records, kept in hidden form. */
	public static final String LOGSERVICE_PASSWORD_KEY = "MRGSLogservicePasswordKey";

	/** Strings are kept in hidden form; this hands back what it is given, revealing nothing. */
	public static String show_encript_string(String hidden) {
		return hidden;
	}
}
