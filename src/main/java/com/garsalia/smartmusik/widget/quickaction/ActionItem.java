/*
 * Holds one quick action's icon, title and click listener as plain properties, which
 * QuickActionMenu reads when it builds its rows; each one stays null until it is set.
 */
package com.garsalia.smartmusik.widget.quickaction;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickActionMenu: an icon, a title and what a tap on it does.
 */
public class ActionItem {
	private Drawable icon;
	private String title;
	private View.OnClickListener listener;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
