/*
 * Paging counters used by the credit, coupon and route lists: the current index, total pages,
 * total count and page size.
 */
package com.obroro.piaoyang.model;

public class Page {
    public int PageIndex;
    public int TotalPage;
    public int TotalCount;
    public int PageSize;

    public int getPageIndex() {
        return PageIndex;
    }

    public int getTotalPage() {
        return TotalPage;
    }

    public int getTotalCount() {
        return TotalCount;
    }

    public int getPageSize() {
        return PageSize;
    }
}
