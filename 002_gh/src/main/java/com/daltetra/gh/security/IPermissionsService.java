package com.daltetra.gh.security;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;

/**
 * Permission checks on an authentication context. The check methods throw UnauthorizedException
 * where the matching boolean methods return false.
 */
public interface IPermissionsService {

    boolean isAdmin(AuthCtx authCtx);
    public void checkAdmin(AuthCtx authCtx) throws UnauthorizedException;
    public void checkAdmin(AuthCtx authCtx, String reason) throws UnauthorizedException;

    /**
     * The cloud Dataiker admin permission is extra to admin and only differs from plain admin on
     * Daltetra Cloud.
     */
    public boolean hasAdditionalCloudDataikerAdminPermission(AuthCtx authCtx);
    public void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws UnauthorizedException;
    public boolean isCloudDataikerAdmin(AuthCtx authCtx);

    boolean isGovernArchitect(AuthCtx authCtx);
    public void checkIsGovernArchitect(AuthCtx authCtx) throws UnauthorizedException;
}
