package com.selbevan;

import com.selbevan.prod.R;

public final class ResourceIds {
    public static final class Styleable {
        public static final int[] TabBarItem = R.styleable.TabBarItem;
        public static final int[] TimerView = R.styleable.TimerView;
        public static final int[] UserHeader = R.styleable.UserHeader;
    }
}
