/*
 * Lets callers turn swipe paging on or off without knowing the concrete pager class.
 */
package com.brilator.app.ui.views.viewpager;

public interface SwipePagingControl {

    void setSwipePaging(boolean enable);

}
