package com.jalsatix.demo;

public class AppConstants {
    /** Stands for "no single app": a name without a dot, so no installed package can carry it. */
    public static final String EMPTY_PKG = "empty";
}
