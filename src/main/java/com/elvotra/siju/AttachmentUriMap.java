/*
 * Builds a read-only map from each MIME part's Content-ID to the internal URI of the attachment
 * made for that part, so an ID can be resolved to a URI. create takes the shared
 * AttachmentFactory, walks the part tree with buildUriMap, and wraps the result. getContentId
 * strips angle brackets, so lookups through getAttachmentUri use the bare ID.
 */
package com.elvotra.siju;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

public class AttachmentUriMap {

    Map<String,Uri> attachmentUris;

    private AttachmentUriMap(Map<String,Uri> mapping) {
        attachmentUris = mapping;
    }

    public static AttachmentUriMap create(Part part){
        AttachmentFactory attachmentFactory = AttachmentFactory.getInstance();
        Map<String, Uri> mapping = buildUriMap(attachmentFactory, part);
        AttachmentUriMap attachmentUriMap = new AttachmentUriMap(mapping);
        return attachmentUriMap;
    }

    static Map<String, Uri> buildUriMap(AttachmentFactory attachmentFactory, Part part) {
        String key;
        Map<String,Uri> map = new HashMap<>();
        // The walk is depth-first on an explicit stack. Within one multipart the children are
        // pushed in order, so the lowest-index part is popped last and its URI wins on a duplicate
        // Content-ID.
        Stack<Part> partsToCheck = new Stack<>();
        try {
            partsToCheck.push(part);
            while (!partsToCheck.isEmpty()) {
                Part currentPart = partsToCheck.pop();
                if(currentPart != null){
                    Object currentBody = currentPart.getContent();
                    if(currentBody instanceof Multipart){
                        Multipart multipartBody = (Multipart)currentBody;
                        for(int i = 0; i < multipartBody.getCount(); i++){
                            partsToCheck.push(multipartBody.getBodyPart(i));
                        }
                    }else{
                        // Only leaf parts that carry a Content-ID get an attachment created and
                        // mapped.
                        if((key = getContentId(currentPart)) != null) {
                            AttachmentViewInfo attachmentViewInfo = attachmentFactory.createAttachment(currentPart, true);
                            map.put(key, attachmentViewInfo.internalUri);
                        }
                    }
                }
            }
        } catch (MessagingException | IOException e) {
            e.printStackTrace();
        }
        return Collections.unmodifiableMap(map);
    }

    public static String getContentId(Part part){
        try {
            String[] header = part.getHeader("Content-ID");
            if(header != null && header.length > 0){
                String cid = header[0];
                if(cid == null){
                    return null;
                }

                // Only the first header value is used. "<img1@host>" becomes "img1@host", while
                // "img1" without both brackets comes back unchanged.
                int open = cid.indexOf('<');
                int close = cid.lastIndexOf('>');

                return (open == -1 || close == -1) ? cid : cid.substring(open + 1, close);
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Uri getAttachmentUri(String id){
        // Returns null for an ID with no mapping.
        return attachmentUris.get(id);
    }
}
