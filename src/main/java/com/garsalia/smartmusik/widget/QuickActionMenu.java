/*
 * Shows a dropdown popup under an anchor view that lists action items in the order they were
 * added, each with its icon, title and click listener. The constructor sets up the window once,
 * and addActionItem only collects items. show inflates a fresh container from the current list on
 * every call, so items added after a show appear at the next one.
 */
package com.garsalia.smartmusik.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsalia.smartmusik.R;
import com.garsalia.smartmusik.widget.quickaction.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup shown at the tapped row that lists each item's icon and title; a tap on an item runs
 * its listener.
 */
public class QuickActionMenu {
	private final View anchor;
	private final PopupWindow window;
	private final List<ActionItem> actionList = new ArrayList<ActionItem>();

	public QuickActionMenu(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// Wrap-content sizes let the window take the size of the items inflated into it.
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
		ViewGroup container = (ViewGroup) inflater.inflate(R.layout.quickaction, null);
		for (ActionItem action : actionList) {
			// Inflating with the container as parent, but not attached, gives the item the
			// container's layout params; addView then attaches it.
			View item = inflater.inflate(R.layout.action_menu_item, container, false);
			((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
			((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
			item.setOnClickListener(action.getListener());
			container.addView(item);
		}
		window.setContentView(container);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
