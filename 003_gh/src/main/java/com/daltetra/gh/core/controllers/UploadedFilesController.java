/*
 * Provides endpoints to read an uploaded file's descriptor or content, list descriptors for
 * several ids, upload a multipart file and delete a file, all delegating to IUploadedFilesService.
 * Each handler resolves the mandatory user in a read transaction that closes before the service
 * call. Most handlers are audited through AuditedCall, while uploadFile is marked AuditInline and
 * emits its own success or failure entry through AuditTrailService. Responses are written as JSON,
 * as a raw stream for file content, or returned as a response body for the listing.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.ui.UIGetUploadedFileDescsResult;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartResolver;

/**
 * API endpoints to get, upload and delete files
 */
@Controller
public class UploadedFilesController extends DIPInternalControllerBase {

    /**
     * Used only by uploadFile, which writes its audit entries by hand.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private MultipartResolver resolver;
    @Autowired
    private IUploadedFilesService uploadedFilesService;

    @AuditedCall({"msgType", "uploaded-file-get-desc", "uploadedFileId", "${uploadedFileId}"})
	@RequestMapping(value = "/api/uploaded-files/get-desc", method = RequestMethod.GET)
    public void getFileDesc(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadedFileId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        writeJSON(resp, uploadedFilesService.getUploadedFileDesc(authCtx, uploadedFileId));
    }

    @AuditedCall({"msgType", "uploaded-file-get", "uploadedFileId", "${uploadedFileId}"})
	@RequestMapping(value = "/api/uploaded-files/get", method = RequestMethod.GET)
    public void getFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadedFileId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // User lookup here uses the NoXSRF variant, unlike every other handler in this class.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        UploadedFile file = uploadedFilesService.getUploadedFile(authCtx, uploadedFileId);
        // The stream is written with the content type and name taken from the stored descriptor,
        // not from the request.
        writeStream(resp, file.data, file.desc.type, file.desc.name);
    }

    /**
     * Takes the ids as a list parameter on a POST and returns an object built by
     * UIGetUploadedFileDescsResult.build from the service result, serialized as the response body.
     */
    @AuditedCall({"msgType", "uploaded-files-list-desc", "uploadedFileIds", "${uploadedFileIds}"})
	@RequestMapping(value = "/api/uploaded-files/list-desc-by-ids", method = RequestMethod.POST)
	@ResponseBody
    public UIGetUploadedFileDescsResult listFilesDesc(HttpServletRequest req, @RequestParam List<String> uploadedFileIds) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return UIGetUploadedFileDescsResult.build(
                    uploadedFilesService.getUploadedFileDescsOrExceptions(authCtx, uploadedFileIds));
	}

	@AuditInline
	@RequestMapping(value = "/api/uploaded-files/upload", method = RequestMethod.POST)
    @GovernAction(ActionType.UPLOADED_FILE_UPLOAD)
    public void uploadFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam MultipartFile file) throws Exception {
        // The outer try also covers user resolution, so any failure emits a failure audit entry
        // before the exception is rethrown unchanged.
        try {
        	final AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
    		final UploadedFileDesc uploadedFileDesc;
        	// The service receives the client-supplied original filename, the part's input stream
        	// and its declared size.
        	uploadedFileDesc = uploadedFilesService.uploadFile(authCtx, file.getOriginalFilename(),
                                                               file.getInputStream(), file.getSize());
            // The success entry is emitted only after the upload returns, so it can include the id
            // assigned to the new file.
            auditTrailService.generic("uploaded-file-upload")
                             .with("uploadedFileId", uploadedFileDesc.id)
                             .emit();
            writeJSON(resp, uploadedFileDesc);
		} catch (Exception e) {
            // Rethrowing hands the original exception on to the caller and framework after it has
            // been audited.
            auditTrailService.failure("uploaded-file-upload", e).emit();
            throw e;
		}
    }

    @AuditedCall({"msgType", "uploaded-file-delete", "uploadedFileId", "${uploadedFileId}"})
	@RequestMapping(value = "/api/uploaded-files/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.UPLOADED_FILE_DELETE)
    public void deleteFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadedFileId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // On success the response is an empty JSON object.
        uploadedFilesService.deleteUploadedFile(authCtx, uploadedFileId);
        writeEmptyJSONObj(resp);
    }

}
