package app.resources;

import com.alvira.datingapp.R;

/** Menu resource ids by name. */
public final class MenuRes {
	public static final int chat = R.menu.chat;
}
