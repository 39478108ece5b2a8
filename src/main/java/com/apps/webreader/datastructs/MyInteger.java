/*
 * A mutable holder for a single int value.
 */
package com.apps.webreader.datastructs;

public class MyInteger {
    public int value;
}
