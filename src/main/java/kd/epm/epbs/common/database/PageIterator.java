/*
 * Splits a list into consecutive pages returned as subList views, so changing the list's size
 * while iterating invalidates them. Example: five items with page size 2 give pages of 2, 2 and 1;
 * a size below 1 acts as 1, and a null list gives no pages.
 */
package kd.epm.epbs.common.database;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list in pages of a fixed size.
 */
public class PageIterator<T> implements Iterator<List<T>> {

    private final List<T> list;
    private final int pageSize;
    private int pos = 0;

    public PageIterator(List<T> list, int pageSize) {
        this.list = list;
        this.pageSize = pageSize < 1 ? 1 : pageSize;
    }

    @Override
    public boolean hasNext() {
        return null != list && pos < list.size();
    }

    @Override
    public List<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int end = Math.min(pos + pageSize, list.size());
        List<T> page = list.subList(pos, end);
        pos = end;
        return page;
    }
}
