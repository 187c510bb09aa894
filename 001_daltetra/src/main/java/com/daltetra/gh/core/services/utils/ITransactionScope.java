/*
 * Scope over one transaction, closed via try-with-resources, with explicit commit.
 */
package com.daltetra.gh.core.services.utils;

public interface ITransactionScope extends AutoCloseable
{
    @Override
    void close();
    void commit();
}
