/*
 * Three independent ints with plain accessors, each 0 until set. Nothing ties them together, so
 * pageNo is never checked against pageCount, nor rsCount against either.
 */
package com.valdavio.littleant.model;

/**
 * The "pager" of a reply: this page's number, the number of pages and of records.
 */
public class Pagination {

    private int pageNo;

    private int pageCount;

    private int rsCount;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getRsCount() {
        return rsCount;
    }

    public void setRsCount(int rsCount) {
        this.rsCount = rsCount;
    }
}
