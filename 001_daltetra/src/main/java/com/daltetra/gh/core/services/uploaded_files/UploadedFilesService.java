/*
 * Serves uploaded files to callers, checking the license or relationship permissions before it
 * touches the uploaded-file DAO. Single-id reads and deletes first check permission on that id.
 * The batch description read checks the license once, then checks read permission on each
 * description without a further license check, and collects a result per id instead of failing.
 * Uploads check the license, compare the declared size with a limit read from general settings,
 * and build a description with a new id and a MIME type derived from the filename extension.
 */
package com.daltetra.gh.core.services.uploaded_files;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import org.apache.commons.io.FilenameUtils;
import com.daltetra.gh.core.models.ui.UploadedFileDescException;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.relationships.handlers.IUploadedFileRelationshipHandler;
import com.daltetra.gh.core.services.relationships.permissions.IUploadedFileRelationshipPermissionService;
import com.daltetra.gh.core.services.roles_and_permissions.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileDAO;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.server.services.GeneralSettingsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UploadedFilesService implements IUploadedFilesService {

    @Autowired private IUploadedFileDAO uploadedFilesDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsService generalSettingsService;
    @Autowired private IUploadedFileRelationshipPermissionService uploadedFileRelationshipPermissionService;
    @Autowired private IUploadedFileRelationshipHandler uploadedFileRelationshipHandler;
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    @Override
    @GHWriteTransaction
    public UploadedFileDesc getUploadedFileDesc(AuthCtx authCtx, String id) throws IOException, DKUSecurityException {
        // Read permission is checked before the DAO is queried, so a refused caller never reaches
        // it.
        uploadedFileRelationshipPermissionService.checkRelationshipReadPermission(authCtx, Collections.singleton(id));
        return uploadedFilesDAO.getUploadedFileDesc(id);
    }

    @GHWriteTransaction
    @Override
	public List<Either<UploadedFileDescException, UploadedFileDesc>> getUploadedFileDescsOrExceptions(AuthCtx authCtx, List<String> idList)
			throws IOException, DKUSecurityException {
        // The license is checked once here because the per-item permission check below skips it.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        // The DAO stream and the newly attached user-roles cache context are both closed when the
        // block exits, including on exception; the context stays attached while every description
        // is permission-checked.
        try (Stream<UploadedFileDesc> uploadFileDescStream = uploadedFilesDAO.listUploadedFileDescStream(idList);
                UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext()) {
            List<Either<UploadedFileDescException, UploadedFileDesc>> result = uploadFileDescStream
                    .map(uploadedFileDesc -> mapToUploadedFileDescOrUploadedFileDescException_NoLicenseCheck_UncheckedIOException(authCtx, uploadedFileDesc))
                    .collect(Collectors.toList());
            // Duplicates in idList collapse here, so the size test compares distinct requested ids
            // against returned entries.
            Set<String> requestedIds = new HashSet<>(idList);
            // For example, a request for ids a, b and c where only a and c exist yields 2 results
            // against 3 requested ids, so b gets a not-found entry; when the counts match, no scan
            // runs.
            if (requestedIds.size() != result.size()) {
                // Some requested ids were not found: report them as not existing
                Set<String> existingUploadedFileIds = result.stream().map(i -> i.isRight() ? i.getRight().id : ((UploadedFileDescException) i.getLeft()).uploadedFileId)
                        .collect(Collectors.toSet());
                for (String uploadedFileId : requestedIds) {
                    if (existingUploadedFileIds.contains(uploadedFileId)) {
                        continue;
                    }
                    // Not-found entries are appended after the DAO results, so they come last in
                    // the list.
                    result.add(
                            Either.left(UploadedFileDescException.build(uploadedFileId, new NotFoundException("Uploaded file does not exist: " + uploadedFileId))));
                }
            }
            return result;
        } catch (UncheckedIOException e) {
            // IOExceptions raised inside the stream lambda are wrapped; rethrow the original checked exception
            throw e.getCause();
        }
    }

    /**
     * Returns the {@link UploadedFileDesc} given as parameter if the {@link AuthCtx} has read access to it,
     * otherwise an {@link UploadedFileDescException} built from the {@link DKUSecurityException}.
     *
     * @throws UncheckedIOException Won't wrap a {@link DKUSecurityException} but avoids having to catch an exception when a stream calls this method.
     *                              An {@link IOException} is thrown wrapped in {@link UncheckedIOException}
     */
    private Either<UploadedFileDescException, UploadedFileDesc> mapToUploadedFileDescOrUploadedFileDescException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx,
            UploadedFileDesc uploadedFileDesc) {
        try {
            // This calls the variant that skips the license check, because the caller has already
            // checked the license once for the whole batch.
            uploadedFileRelationshipPermissionService.checkRelationshipReadPermission_NoLicenseCheck(authCtx, Collections.singleton(uploadedFileDesc.id));
            return Either.right(uploadedFileDesc);
        } catch (DKUSecurityException e) {
            // A permission refusal marks only this entry, and the stream continues with the next
            // description.
            return Either.left(UploadedFileDescException.build(uploadedFileDesc.id, e));
        } catch (IOException e) {
            // Unlike a refusal, an I/O failure aborts the whole batch.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @GHWriteTransaction
    public UploadedFile getUploadedFile(AuthCtx authCtx, String id) throws IOException, DKUSecurityException {
        // The same read check as the description lookup, here guarding the file content.
        uploadedFileRelationshipPermissionService.checkRelationshipReadPermission(authCtx, Collections.singleton(id));
        return uploadedFilesDAO.getUploadedFile(id);
    }

    @Override
    @GHWriteTransaction
    public UploadedFileDesc uploadFile(AuthCtx authCtx, String filename, InputStream is, long size) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkWriteGovernAllowed(authCtx);

        Long uploadedFilesMaxSize;
        // The setting is read in its own read transaction, which is closed before the size
        // comparison.
        try(Transaction t = transactionService.beginRead()) {
            uploadedFilesMaxSize = generalSettingsService.read().uploadedFilesMaxSize;
        }
        // A null limit means no cap; with a limit of 1000, a size of 1001 is rejected and a size
        // of 1000 is accepted.
        if(uploadedFilesMaxSize != null && size > uploadedFilesMaxSize) {
            throw ErrorContext.iae("Uploaded file exceeds max file size (" + uploadedFilesMaxSize + ")");
        }

        UploadedFileDesc uploadedFileDesc = new UploadedFileDesc();
        // The id is built from a fresh DAO id before any content is stored.
        uploadedFileDesc.id = IdentifiersUtils.buildUploadedFileId(uploadedFilesDAO.newId());
        uploadedFileDesc.name = filename;
        // The extension comes from the filename; for example, report.pdf gives pdf.
        String ext = FilenameUtils.getExtension(filename);
        MimeTypeUtils.MimeType mt = MimeTypeUtils.fromExtention(ext);
        // An extension with no known MIME type falls back to the generic binary type.
        uploadedFileDesc.type = mt == null ? "application/octet-stream" : mt.mimeType;

        // The stream goes to the DAO with its declared size, and the DAO's returned description is
        // what the caller receives.
        return uploadedFilesDAO.uploadFile(uploadedFileDesc, is, size);
    }

    @Override
    @GHWriteTransaction
    public void deleteUploadedFile(AuthCtx authCtx, String id) throws IOException, DKUSecurityException {
        uploadedFileRelationshipPermissionService.checkRelationshipWritePermission(authCtx, Collections.singleton(id));
        // Every relationship found for this file id is removed before the stored file, so none is
        // left pointing at a deleted file.
        uploadedFileRelationshipHandler.deleteRelationships(Lists.newArrayList(uploadedFileRelationshipHandler.getRelationshipsByEntityId(Collections.singleton(id))));
        uploadedFilesDAO.deleteUploadedFile(id);
    }

    @Override
    @GHWriteTransaction
    public void deleteOwnersFromUploadedFiles(String owner) throws IOException {
        // Uploaded files record no owner: the stored description (UploadedFileDesc) holds only id,
        // name and type, so there is no ownership reference to clear.
    }
}
