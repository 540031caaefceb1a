// Stand-in for Google Drive's entry point in Google Play services: the API, its scopes and the DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive {
	public static final Api<Void> API = new Api<Void>();
	public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";
	public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}
}
