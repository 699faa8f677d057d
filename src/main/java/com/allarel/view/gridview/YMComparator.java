package com.allarel.view.gridview;

import java.util.Comparator;

/**
 * Orders grid cells by year and month, newest month first.
 */
public class YMComparator implements Comparator<GridItem> {

    @Override
    public int compare(GridItem lhs, GridItem rhs) {
        return rhs.getTime().compareTo(lhs.getTime());
    }
}
