/*
 * Copies a UsersDAO.Group's name and description into a separate object; passing a null group
 * makes fromGroup throw NullPointerException.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.dao.UsersDAO;

public class PublicGroup {
    public String name;
    public String description;

    public static PublicGroup fromGroup(UsersDAO.Group group) {
        PublicGroup publicGroup = new PublicGroup();
        publicGroup.name = group.name;
        publicGroup.description = group.description;
        return publicGroup;
    }
}
