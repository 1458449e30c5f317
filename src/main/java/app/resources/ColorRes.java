package app.resources;

import com.alvira.datingapp.R;

/** Colour resource ids by name. */
public final class ColorRes {
	public static final int tab_selected = R.color.tab_selected;
	public static final int text_primary = R.color.text_primary;
	public static final int text_secondary = R.color.text_secondary;
	public static final int accent = R.color.accent;
}
