// Stand-in for the platform's kernel error codes.
package com.daltetra.dip.io;

import com.daltetra.dip.coremodel.InfoMessage;

public enum KernelErrorCodes implements InfoMessage.MessageCode {
    ERR_COMPUTE_KERNEL_FAILURE("Compute kernel failure", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    KernelErrorCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
