/*
 * Orders Togo items by title using String.compareTo, so the order is case-sensitive, and a null
 * title on either side throws.
 */
package com.lorbera.workflowtogo.utils;

import com.lorbera.workflowtogo.model.Togo;

import java.util.Comparator;

public class CustomComparator implements Comparator<Togo> {

    @Override
    public int compare(final Togo togo1, final Togo togo2) {
        return togo1.mTitle.compareTo(togo2.mTitle);
    }
}
