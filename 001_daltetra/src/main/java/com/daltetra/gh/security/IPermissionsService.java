/*
 * Declares permission queries on an AuthCtx for admin rights, an additional cloud Dataiker admin
 * permission and managing Govern; most queries have a matching check method declared to throw
 * UnauthorizedException.
 */
package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;

public interface IPermissionsService {
    boolean isAdmin(AuthCtx authCtx);
    void checkAdmin(AuthCtx authCtx) throws UnauthorizedException;
    void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException;

    boolean hasAdditionalCloudDataikerAdminPermission(AuthCtx authCtx);
    void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws UnauthorizedException;

    /**
     * Unlike the other queries, this one has no matching check method.
     */
    boolean isCloudDataikerAdmin(AuthCtx authCtx);

    boolean mayManageGovern(AuthCtx authCtx);
    void checkMayManageGovern(AuthCtx authCtx) throws UnauthorizedException;
}
