/*
 * Registers a recent-search suggestion provider under AUTHORITY that records queries only, as set
 * up by setupSuggestions in the constructor.
 */
package com.wellelin.portalsmap;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.example.MySuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
