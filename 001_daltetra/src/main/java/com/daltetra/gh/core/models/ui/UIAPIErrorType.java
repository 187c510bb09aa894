/*
 * Lists the error kinds reported to the UI, each carrying a text that toString returns. Most
 * constants take an exception class and store its fully qualified name, so renaming or moving that
 * class changes the text. The first two constants take a fixed string instead. The constant name
 * and its text can therefore differ, and callers must choose between name() and toString()
 * accordingly.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.exceptions.ExternalProcessFailedException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.SampleBuildException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookException;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.zip.ZipException;

import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;

@UIModel
public enum UIAPIErrorType {

    /**
     * These two store their text as is, so toString gives a bare word rather than a
     * package-qualified class name.
     */
    ApplicativeException("ApplicativeException"),
    ExpectedException("ExpectedException"),
    CannotCreateTransactionException(CannotCreateTransactionException.class),
    CustomPythonKernelException(CustomPythonKernelException.class),
    DataStoreIOException(DataStoreIOException.class),
    DKUSecurityException(DKUSecurityException.class),
    DSSIllegalArgumentException(DSSIllegalArgumentException.class),
    DSSInternalErrorException(DSSInternalErrorException.class),
    ExternalProcessFailedException(ExternalProcessFailedException.class),
    /**
     * Standard exceptions resolve to java.lang, so this constant's text is
     * java.lang.IllegalArgumentException.
     */
    IllegalArgumentException(IllegalArgumentException.class),
    IllegalConfigurationException(IllegalConfigurationException.class),
    /**
     * A member class gives its binary name, so this text ends in
     * AbstractLicenseFeaturesStatusBuilder$LicenseFeatureException, with the package in front. The
     * next constant follows the same pattern.
     */
    LicenseFeatureException(AbstractLicenseFeaturesStatusBuilder.LicenseFeatureException.class),
    LicenseLimitException(LimitsStatusComputer.LicenseLimitException.class),
    LogicalHookException(LogicalHookException.class),
    MigrationPathException(MigrationPathException.class),
    NotFoundException(NotFoundException.class),
    UnauthorizedException(UnauthorizedException.class),
    UnsupportedOperationException(UnsupportedOperationException.class),
    SampleBuildException(SampleBuildException.class),
    SecurityException(SecurityException.class),
    SocketBlockLinkIOException(SocketBlockLinkIOException.class),
    SocketBlockLinkKernelException(SocketBlockLinkKernelException.class),
    TransactionSystemException(TransactionSystemException.class),
    ValidationException(ValidationException.class),
    /**
     * Comes from java.util.zip, so the text is java.util.zip.ZipException.
     */
    ZipException(ZipException.class);

    private final String javaClassName;

    /**
     * Used directly only by the two string-named constants.
     */
    UIAPIErrorType(String className) {
        javaClassName = className;
    }

    /**
     * Delegates to the string constructor with Class.getName, so each class-based text is fixed
     * when the enum loads.
     */
    UIAPIErrorType(Class<? extends Exception> javaClass) {
        this(javaClass.getName());
    }

    /**
     * Returns the stored class name, not the constant name; code that needs the constant name must
     * call name().
     */
    @Override
    public String toString() {
        return javaClassName;
    }
}
