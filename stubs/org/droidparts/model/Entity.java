package org.droidparts.model;

/** Stand-in for droidparts (not served here): a row of a table, with its id (column _id; 0 until stored). */
public abstract class Entity {
    public long id;
}
