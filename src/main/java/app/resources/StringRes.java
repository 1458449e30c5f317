package app.resources;

import com.alvira.datingapp.R;

/** String resource ids by name. */
public final class StringRes {
	public static final int login = R.string.login;
	public static final int register = R.string.register;
	public static final int login_invalid = R.string.login_invalid;
	public static final int login_missing_fields = R.string.login_missing_fields;
	public static final int online = R.string.online;
	public static final int offline = R.string.offline;
	public static final int app_name = R.string.app_name;
}
