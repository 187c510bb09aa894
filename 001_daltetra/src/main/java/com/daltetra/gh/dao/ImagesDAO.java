/*
 * Stores user pictures: the original image is kept under user-pictures in the transactional store,
 * while resized copies are cached as plain files with one folder per user and one file per size.
 * Methods that take a type accept only USER and raise IllegalArgumentException for any other.
 * Reads and writes of originals need a transaction in the current context, while the resized cache
 * is accessed directly on disk.
 */
package com.daltetra.gh.dao;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;
import org.apache.commons.io.IOUtils;
import com.daltetra.gh.ApplicationConfigurator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.stereotype.Service;

@Service
public class ImagesDAO {
    
    /**
     * Maps a user id to <id>-original.png in user-pictures. A blank id fails the Preconditions
     * check with IllegalArgumentException. A null type makes the String switch throw
     * NullPointerException.
     */
    private RelFile originalPictureFile(String projectKey, String type, String id) {
        switch(type) {
        case "USER" :
            Preconditions.checkArgument(StringUtils.isNotBlank(id), "User id is not specified");
            return new RelFile("user-pictures", id + "-original.png");
        default :
            throw new IllegalArgumentException("Wrong image type");
        }
    }
    
    /**
     * Resized-copy path built from the segments caches, user-pictures, <id> and <size>.png; for
     * example, id u1 and size 64 give caches/user-pictures/u1/64.png. Unlike the original path,
     * the id is not checked for blankness.
     */
    private File resizedPictureFile(String projectKey, String type, String id, String size) {   
        if(type.equals("USER")) {
            return ApplicationConfigurator.getFile("caches", "user-pictures", id, size + ".png");
        } else {
            throw new IllegalArgumentException("Wrong image type");
        }
    }
    
    /**
     * Deletes the whole per-user cache folder, so every cached size goes at once. A missing folder
     * is a no-op.
     */
    public synchronized void clearCachedPictures(String projectKey, String type, String id) throws IOException {
        File f = null;
        if(type.equals("USER")) {
            f = ApplicationConfigurator.getFile("caches", "user-pictures", id);
            if(f.isDirectory()) {
                DKUFileUtils.deleteDirectory(f);
            }
        } else {
            throw new IllegalArgumentException("Wrong image type");
        }
    }

    /**
     * Removes the per-project folder under caches/pictures, which is separate from the
     * user-picture cache. Does nothing when the folder is absent.
     */
    public synchronized void clearProjectCachedPictures(String projectKey) throws IOException {
    	File f = ApplicationConfigurator.getFile("caches", "pictures", projectKey);
    	if(f.isDirectory()) {
    		DKUFileUtils.deleteDirectory(f);
    	}
    }

    /**
     * Returns an open stream that the caller must close, or null on a cache miss. lastModified is
     * set only on a hit, so when null is returned it keeps the caller's value.
     */
    public InputStream getResizedImage(String projectKey, String type, String id, String size, MutableLong lastModified) throws IOException {
        File f = resizedPictureFile(projectKey, type, id, size);
        if(f.isFile()) {
            lastModified.setValue(f.lastModified());
            return new FileInputStream(f);
        } else {
            return null;
        }
    }

    /**
     * Reads the whole original into memory and wraps it, so the returned stream holds no file
     * handle. Returns null when the original is missing, with lastModified left unchanged.
     */
    public InputStream getOriginalImage(String projectKey, String type, String id, MutableLong lastModified) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile rf = originalPictureFile(projectKey, type, id);
        if(t.isFile(rf)) {
            lastModified.setValue(t.getLastModified(rf));
            return new ByteArrayInputStream(t.readBytes(rf));
        } else {
            return null;
        }
    }

    /**
     * Uses the original's last-modified time as its hash, so any rewrite of the original changes
     * it. A return value of 0 means no original exists.
     */
    public long getOriginalImageHash(String projectKey, String type, String id) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile rf = originalPictureFile(projectKey, type, id);
        if(t.isFile(rf)) {
            return t.getLastModified(rf);
        } else {
            return 0L;
        }
    }

    /**
     * Creates the parent folders first, so writing the first size for a user works. An existing
     * file of that size is overwritten. imgData is copied but not closed here.
     */
    public void setResizedImage(String projectKey, String type, String id, InputStream imgData, String size) throws IOException {
        File f = resizedPictureFile(projectKey, type, id, size);
        DKUFileUtils.mkdirsParent(f);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            IOUtils.copy(imgData, fos);
        }
    }

    /**
     * Deletes any existing original before writing, so a null imgData acts as a removal. The
     * stream is buffered fully in memory before the single writeBytes call.
     */
    public void setOriginalImage(String projectKey, String type, String id, InputStream imgData) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = originalPictureFile(projectKey, type, id);
        if(t.exists(file)) {
            t.deleteFile(file);
        }
        if(imgData != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(imgData, baos);
            t.writeBytes(file, baos.toByteArray());
        }
    }

    /**
     * Clears the resized cache first, then deletes the original within the current write
     * transaction. The cache deletion happens on disk immediately through plain file operations,
     * outside the transaction.
     */
    public void removeOriginalImage(String projectKey, String type, String id) throws IOException {
        clearCachedPictures(projectKey, type, id);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = originalPictureFile(projectKey, type, id);
        if(t.exists(file)) {
            t.deleteFile(file);
        }
    }

}
