/*
 * Visitor hook for InstanceAction whose default visit silently does nothing.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.actions.InstanceAction;

public interface IInstanceActionVisitor
{
  default void visit(InstanceAction instanceAction)
  {
  }
}
