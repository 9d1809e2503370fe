/*
 * Pairs a display name with a description. The no-argument constructor leaves both fields null.
 */
package com.cylafen.transit.settings;

public final class Option {

    public String name;
    public String description;

    public Option(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public Option() {
    }

}
