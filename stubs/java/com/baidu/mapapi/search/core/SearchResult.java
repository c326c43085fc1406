/*
 * Stand-in for the Baidu search SDK's SearchResult (not served by any registry): the common base
 * of search answers, carrying whether the search found anything.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND
    }

    public ERRORNO error;

    public SearchResult() {
        this(ERRORNO.NO_ERROR);
    }

    protected SearchResult(ERRORNO error) {
        this.error = error;
    }
}
