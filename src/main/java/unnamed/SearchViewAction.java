/*
 * Runnable that performs one of two actions on a SearchView, chosen by the byte given at
 * construction.
 */
package unnamed;

import androidx.appcompat.widget.SearchView;

public final class SearchViewAction implements Runnable {
    public final byte action;
    public final SearchView searchView;

    public SearchViewAction(SearchView searchView, byte action) {
        this.action = action;
        this.searchView = searchView;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                searchView.m();
                return;
            // Any non-zero action clears the O adapter's data, but only when that adapter is a
            // SuggestionAdapter; otherwise nothing happens.
            default:
                DataAdapter adapter = searchView.O;
                if (adapter instanceof SuggestionAdapter) {
                    adapter.setData(null);
                    return;
                }
                return;
        }
    }
}
