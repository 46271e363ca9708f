/*
 * Holds one page request and its result: the caller sets page (1-based) and size, then sets total
 * and calls reset to get the page count and the half-open row range [min, max) of the current
 * page. The rows go in data. The limit-id fields carry a current position with its first and last
 * rows and their ids; the ids are stored as plain objects and returned through unchecked generic
 * casts. min and max are transient, so they are not serialized; call reset again after
 * deserialization.
 */
package com.fenreren.jdbc;

import java.io.Serializable;
import java.util.List;

import shz.p.Validator;

/**
 * 分页信息
 */
public class PageInfo<T> implements Serializable {
    private static final long serialVersionUID = 9148272314349623268L;

    // 用户指定
    private int page = 1;// 当前页索引(1开始)
    private int size = 10;// 单页记录数

    // 框架指定
    private int total;// 总记录数
    private int pages;// 总页数
    // 框架指定 - 瞬态
    private transient int min;// 当前记录最小索引(包含)
    private transient int max;// 当前记录最大索引(不包含)

    // 框架指定 - 数据
    private List<T> data;

    // 用户指定 - LimitId
    private int current;
    /**
     * Held as Object so that each caller picks the id type when reading it back through the
     * generic getter.
     */
    private Object currentFirstId;
    private T currentFirst;
    private Object currentLastId;
    private T currentLast;

    /**
     * Leaves total, pages, min, max and data unset; setTotal followed by reset must run before min
     * or max mean anything.
     */
    public PageInfo(int page, int size,
                    int current,
                    Object currentFirstId, T currentFirst,
                    Object currentLastId, T currentLast) {
        this.page = page;
        this.size = size;
        // limit id
        this.current = current;
        this.currentFirstId = currentFirstId;
        this.currentFirst = currentFirst;
        this.currentLastId = currentLastId;
        this.currentLast = currentLast;
    }

    public PageInfo() {
    }

    /**
     * Plain page request: current is 0 and every limit-id field is null.
     */
    public static <T> PageInfo<T> of(int page, int size) {
        return new PageInfo<>(page, size, 0, null, null, null, null);
    }

    public final void reset() {
        // The guard covers page below 1, negative total, and size below 1, which would otherwise
        // divide by zero on the next line.
        Validator.requireNon(this.page < 1
                || this.size < 1
                || this.total < 0);
        // Ceiling division: total 25 with size 10 gives 25 % 10 = 5, so 2 + 1 = 3 pages; total 0
        // gives 0 pages.
        this.pages = (this.total % this.size == 0
                ? this.total / this.size
                : (this.total / this.size) + 1);
        // Zero-based offset of the page's first row: page 3 with size 10 gives 20.
        this.min = (this.page - 1) * this.size;
        // Clamps the end to total: min 20 + size 10 = 30, capped at total 25. A page past the last
        // one is not rejected: page 4 gives min 30 and max 25.
        this.max = Math.min(this.min + this.size, this.total);
    }

    // getter/setter

    public final int getPage() {
        return page;
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final int getTotal() {
        return total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getPages() {
        return pages;
    }

    public final void setPages(int pages) {
        this.pages = pages;
    }

    public final int getMin() {
        return min;
    }

    public final void setMin(int min) {
        this.min = min;
    }

    public final int getMax() {
        return max;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final List<T> getData() {
        return data;
    }

    public final void setData(List<T> data) {
        this.data = data;
    }

    public final int getCurrent() {
        return current;
    }

    public final void setCurrent(int current) {
        this.current = current;
    }

    /**
     * The cast is unchecked, so a wrong ID type only fails with ClassCastException where the
     * caller assigns the result.
     */
    public final <ID> ID getCurrentFirstId() {
        return (ID) currentFirstId;
    }

    public final <ID> void setCurrentFirstId(ID currentFirstId) {
        this.currentFirstId = currentFirstId;
    }

    public final T getCurrentFirst() {
        return currentFirst;
    }

    public final void setCurrentFirst(T currentFirst) {
        this.currentFirst = currentFirst;
    }

    public final <ID> ID getCurrentLastId() {
        return (ID) currentLastId;
    }

    public final <ID> void setCurrentLastId(ID currentLastId) {
        this.currentLastId = currentLastId;
    }

    public final T getCurrentLast() {
        return currentLast;
    }

    public final void setCurrentLast(T currentLast) {
        this.currentLast = currentLast;
    }

    @Override
    public String toString() {
        return "PageInfo{" +
                "page=" + page +
                ", size=" + size +
                ", total=" + total +
                ", pages=" + pages +
                ", min=" + min +
                ", max=" + max +
                ", data=" + data +
                ", current=" + current +
                ", currentFirstId=" + currentFirstId +
                ", currentFirst=" + currentFirst +
                ", currentLastId=" + currentLastId +
                ", currentLast=" + currentLast +
                '}';
    }
}
