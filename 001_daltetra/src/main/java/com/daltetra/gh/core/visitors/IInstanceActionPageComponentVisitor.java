/*
 * Visitor hook for InstanceActionPageComponent; its default visit does nothing until overridden.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.InstanceActionPageComponent;

public interface IInstanceActionPageComponentVisitor
{
  default void visit(InstanceActionPageComponent iapc)
  {
  }
}
