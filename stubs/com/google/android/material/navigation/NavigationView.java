// Stand-in for com.google.android.material.navigation.NavigationView (not served as a jar): a
// list of the visible items of the menu named by its menu attribute; a pick goes to the listener.
package com.google.android.material.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends ListView {
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final List<MenuItem> shown = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = new PopupMenu(context, this).getMenu();
        for (int k = 0; k < attrs.getAttributeCount(); k++) {
            if ("menu".equals(attrs.getAttributeName(k))) {
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(k, 0), menu);
            }
        }
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onNavigationItemSelected(shown.get(position));
            }
        });
        refresh();
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Lists the items that are visible now, with the checked one marked. */
    public void refresh() {
        shown.clear();
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).isVisible()) shown.add(menu.getItem(k));
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1, shown));
        for (int k = 0; k < shown.size(); k++) {
            setItemChecked(k, shown.get(k).isChecked());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) refresh();
    }
}
