// Stand-in for the Google Places compat library's AutocompleteFilter: built and passed along; the stand-in search ignores it.
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {

    AutocompleteFilter() {
    }

    public static class Builder {

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
