package app.resources;

import com.alvira.datingapp.R;

/** Drawable resource ids by name. */
public final class DrawableRes {
	public static final int ic_input_error = R.drawable.ic_input_error;
	public static final int ic_online = R.drawable.ic_online;
	public static final int ic_offline = R.drawable.ic_offline;
	public static final int ic_notification = R.drawable.ic_notification;
}
