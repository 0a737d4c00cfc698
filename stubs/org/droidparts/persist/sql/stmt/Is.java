package org.droidparts.persist.sql.stmt;

/** Stand-in for droidparts (not served here): a comparison in a where clause. */
public enum Is {
    /**
     * Only EQUAL here; droidparts also has further comparisons, such as LIKE and IN.
     */
    EQUAL("=");

    final String op;

    Is(String op) {
        this.op = op;
    }
}
