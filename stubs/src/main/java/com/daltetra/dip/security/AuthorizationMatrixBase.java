// Stand-in for the platform's authorization-matrix row base: one admin flag per user or group, index-aligned.
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationMatrixBase {
    public List<Boolean> admin = new ArrayList<>();
}
