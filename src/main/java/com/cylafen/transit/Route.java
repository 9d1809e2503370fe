/*
 * Plain holder pairing a route's display name with an integer key.
 */
package com.cylafen.transit;

public final class Route {
    public String name;

    public int key;
}
