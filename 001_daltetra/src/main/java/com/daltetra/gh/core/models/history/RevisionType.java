/*
 * The kind of change a history revision records: add, update or delete.
 */
package com.daltetra.gh.core.models.history;

public enum RevisionType {
  ADD,
  UPDATE,
  DELETE
}
