/*
 * Holds an ordered, growing list of IFilter objects. Adding a filter twice keeps both entries, and
 * remove drops only the first equal one.
 */
package com.lantalio.hy.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of one web view, kept in the order they were added.
 */
public class Intercepter {
    private List<IFilter> filters = new ArrayList<IFilter>();

    public void addFilter(IFilter filter) {
        filters.add(filter);
    }

    public void removeFilter(IFilter filter) {
        filters.remove(filter);
    }

    /**
     * Returns the field itself, not a copy, so changes made through it change this view's filters.
     */
    public List<IFilter> getFilters() {
        return filters;
    }
}
