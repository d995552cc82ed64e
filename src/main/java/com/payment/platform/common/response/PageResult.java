/*
 * Page envelope holding the page number, page size, total count and that page's items. of is a
 * static shorthand for the all-arguments constructor and takes its arguments in field order.
 */
package com.payment.platform.common.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageResult<T> {

    private long pageNo;

    private long pageSize;

    private long total;

    private List<T> items;

    public static <T> PageResult<T> of(long pageNo, long pageSize, long total, List<T> items) {
        return new PageResult<>(pageNo, pageSize, total, items);
    }
}
