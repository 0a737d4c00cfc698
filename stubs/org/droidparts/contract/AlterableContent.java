package org.droidparts.contract;

/** Stand-in for droidparts (not served here): a view whose content can be set. */
public interface AlterableContent<T> {

    void setContent(T content);
}
