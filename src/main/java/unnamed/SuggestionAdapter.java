/*
 * Shows search suggestions, one line of SUGGEST_COLUMN_TEXT_1 per row.
 */
package unnamed;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Binds a suggestions cursor to rows that each show one line of text.
 */
public final class SuggestionAdapter extends DataAdapter {
    public SuggestionAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the platform's one-line list row, whose root is the TextView that bindView
        // casts to; attachToRoot is false so the list attaches the row itself.
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks
     * SUGGEST_COLUMN_TEXT_1.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }
}
