package com.daltetra.gh.dao;

/**
 * Times are epoch milliseconds. identityToken defaults to empty so identity lookups never see
 * null.
 */
public class UserSession {
    public String user;
    public String accessToken;
    public String identityToken = "";
    public String xsrfTokenSalt;
    public long granted;
    public long refreshed;
    public long forcedExpire;
    /** Client IP the session was granted to (kept when sessions are IP-bound). */
    public String ip;
}
