/*
 * Stand-in for the AppCompat SearchView widget, with only the two members the app calls: m(), which
 * refreshes the query field's state, and O, the suggestions adapter.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import unnamed.DataAdapter;

public class SearchView extends LinearLayout {
    public DataAdapter O;

    public SearchView(Context context) {
        super(context);
    }

    public void m() {
    }
}
