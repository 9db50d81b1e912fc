package com.dravario.blockchain.common.datas;

import java.util.List;

/**
 * One page of a ledger query: its records and the bookmark that asks for the next page.
 */
public class PageData<T> {
    private List<T> docs;
    private String bookmark;

    public List<T> getDocs() {
        return docs;
    }

    public PageData<T> setDocs(List<T> docs) {
        this.docs = docs;
        return this;
    }

    public String getBookmark() {
        return bookmark;
    }

    public PageData<T> setBookmark(String bookmark) {
        this.bookmark = bookmark;
        return this;
    }
}
