// Stand-in for the platform's base of the internal API controllers (/api/...).
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;

public abstract class DIPInternalControllerBase extends DKUControllerBase {
}
