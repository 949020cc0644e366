/*
 * Holds one label and its value as public mutable strings for a single card row.
 */
package com.wellaren.model;

/**
 * One label/value row of a card.
 */
public final class ProfileRow {
    public String label;
    public String value;
}
