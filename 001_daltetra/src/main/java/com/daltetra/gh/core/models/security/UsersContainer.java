/*
 * The abstract base of the users container kinds. The PolyJSON annotation pairs each of its four
 * subclasses with that subclass's TYPE string, so a serialized container carries its kind and can
 * be read back as the right subclass. accept lets callers handle each kind through a visitor
 * instead of casting.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IUsersContainerVisitor;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PolyJSON({
        @Mapping(value = UserUsersContainer.class, type = UserUsersContainer.TYPE),
        @Mapping(value = GroupUsersContainer.class, type = GroupUsersContainer.TYPE),
        @Mapping(value = GlobalAPIKeyUsersContainer.class, type = GlobalAPIKeyUsersContainer.TYPE),
        @Mapping(value = RoleUsersContainer.class, type = RoleUsersContainer.TYPE)
})
public abstract class UsersContainer {
    // Each subclass implements this by passing itself to the matching visit overload.
    public abstract void accept(IUsersContainerVisitor usersContainerVisitor);
}
