/*
 * Contract for types that expose a string identifier through getId.
 */
package com.selriria.library.domain;

public interface HasId {
    public String getId();
}
