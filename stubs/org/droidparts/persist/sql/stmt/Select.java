package org.droidparts.persist.sql.stmt;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for droidparts (not served here): the where clause of a query, with its values as parameters. */
public class Select {
    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<>();

    public Select where(String column, Is is, Object value) {
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('"').append(column).append("\" ").append(is.op).append(" ?");
        args.add(String.valueOf(value));
        return this;
    }

    public String getSelection() {
        return selection.length() == 0 ? null : selection.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
