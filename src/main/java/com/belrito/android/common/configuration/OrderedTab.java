package com.belrito.android.common.configuration;

/**
 * A main-screen tab with the position the device configuration gives it; sorts by position.
 */
public class OrderedTab implements Comparable<OrderedTab> {

    private final String name;
    private int position = Integer.MAX_VALUE;

    public OrderedTab(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int compareTo(OrderedTab other) {
        return position < other.position ? -1 : (position == other.position ? 0 : 1);
    }
}
