package com.eltetor.redditswipe.utils;

public class ClassNames {
    public static String simpleNameOf(Class clazz) {
        return clazz.getSimpleName();
    }
}
