/*
 * Generic storage contract for items keyed by an id of type I. Writes take a T, reads return a U,
 * and every operation may throw IOException.
 */
package com.daltetra.gh.core.storage;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

public interface IItemBasedDAO<I, T, U> {
    boolean exists(I id) throws IOException;
    void lock(I id) throws IOException;
    void create(T item) throws IOException;
    void save(T item) throws IOException;
    void delete(I id) throws IOException;
    U getOrNull(I id) throws IOException;
    U getMandatory(I id) throws IOException;
    Stream<U> listStream() throws IOException;
    List<U> list() throws IOException;
}
