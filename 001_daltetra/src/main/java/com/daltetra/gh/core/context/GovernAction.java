package com.daltetra.gh.core.context;

import com.daltetra.gh.core.models.history.ActionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tags a request-mapped method with the action type recorded in its {@link GovernActionContext};
 * read by {@link GovernActionContextAspect}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GovernAction {
    ActionType value();
}
