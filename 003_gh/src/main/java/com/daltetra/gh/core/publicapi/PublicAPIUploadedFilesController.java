/*
 * Serves uploaded files over the public API: fetching a file's descriptor, streaming its stored
 * bytes, accepting a multipart upload and deleting a file. Each handler resolves an AuthCtx from
 * the request and passes it, with the file id or the upload data, to uploadedFilesService. The
 * read and delete handlers are audited declaratively through @AuditedCall. The upload handler is
 * marked @AuditInline and writes its own success and failure records through auditTrailService,
 * since the id it records exists only once the service has stored the file.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PublicAPIUploadedFilesController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IUploadedFilesService uploadedFilesService;

    /**
     * Retrieves the UploadedFileDesc for a given UploadedFile ID.<br/>
     *
     * <code>Request</code>: GET /publicapi/uploaded-file/{uploadedFileId}
     */
    @AuditedCall(value = {
        "msgType", "uploaded-file-get-desc",
        "uploadedFileId", "${uploadedFileId}",
    })
    @RequestMapping(value = "/publicapi/uploaded-file/{uploadedFileId}", method = RequestMethod.GET)
    public void getFileDesc(HttpServletRequest req, HttpServletResponse resp, @PathVariable String uploadedFileId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Returns the descriptor only; the file's bytes are served by getFile at the /download
        // sub-path.
        writeJSON(resp, uploadedFilesService.getUploadedFileDesc(authCtx, uploadedFileId));
    }

    /**
     * Downloads the UploadedFile for a given ID.<br/>
     *
     * <code>Request</code>: GET /publicapi/uploaded-file/{uploadedFileId}/download
     */
    @AuditedCall(value = {
        "msgType", "uploaded-file-get",
        "uploadedFileId", "${uploadedFileId}",
    })
    @RequestMapping(value = "/publicapi/uploaded-file/{uploadedFileId}/download", method = RequestMethod.GET)
    public void getFile(HttpServletRequest req, HttpServletResponse resp, @PathVariable String uploadedFileId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        UploadedFile file = uploadedFilesService.getUploadedFile(authCtx, uploadedFileId);
        // The stored descriptor, not the request, supplies the content type and file name that
        // writeStream receives along with the data.
        writeStream(resp, file.data, file.desc.type, file.desc.name);
    }

    /**
     * Uploads a new file in Govern and returns a new UploadedFileDesc corresponding to it.<br/>
     *
     * <code>Request</code>: POST /publicapi/uploaded-files
     *                       multipart-encoded file attachment
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/uploaded-files", method = RequestMethod.POST)
    @GovernAction(ActionType.UPLOADED_FILE_UPLOAD)
    public void uploadFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam MultipartFile file) throws Exception {
        try {
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            // The client's original file name, the upload stream and its declared size are handed
            // to the service, which returns the descriptor of the stored file.
            UploadedFileDesc uploadedFileDesc = uploadedFilesService.uploadFile(authCtx, file.getOriginalFilename(), file.getInputStream(), file.getSize());
            // Records the id the service assigned to the new file, so this success record can only
            // be emitted after the upload call returns.
            auditTrailService.generic("uploaded-file-upload")
                .with("uploadedFileId", uploadedFileDesc.id)
                .emit();
            writeJSON(resp, uploadedFileDesc);
        }
        catch (Exception e) {
            // Any exception from authentication, the upload, the success audit or the response
            // write is recorded as an upload failure. It is then rethrown unchanged, so the caller
            // still sees the original error.
            auditTrailService.failure("uploaded-file-upload", e).emit();
            throw e;
        }
    }

    /**
     * Deletes the specified UploadedFile.<br/>
     *
     * <code>Request</code>: DELETE /publicapi/uploaded-file/{uploadedFileId}
     */
    @AuditedCall(value = {
        "msgType", "uploaded-file-delete",
        "uploadedFileId", "${uploadedFileId}",
    })
    @RequestMapping(value = "/publicapi/uploaded-file/{uploadedFileId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.UPLOADED_FILE_DELETE)
    public void deleteFile(HttpServletRequest req, HttpServletResponse resp, @PathVariable String uploadedFileId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        uploadedFilesService.deleteUploadedFile(authCtx, uploadedFileId);
        // Nothing from the service call is written back; a successful delete answers with an empty
        // JSON object.
        writeEmptyJSONObj(resp);
    }

}
