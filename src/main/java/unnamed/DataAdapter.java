/*
 * A CursorAdapter whose data can be swapped; setData closes the cursor it replaces.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

public abstract class DataAdapter extends CursorAdapter {
    public DataAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    public void setData(Cursor cursor) {
        changeCursor(cursor);
    }
}
