/*
 * Describes a file linked to a detail type, with a description, a file name and an s3id that stays
 * null until it is set. toXml writes these fields under an element whose name the caller passes
 * in.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

public class FileUpload {
    private String detailTypeId;
    private String description;
    private String fileName;
    private String s3id = null;

    public String getDetailTypeId() {
        return detailTypeId;
    }

    public void setDetailTypeId(String detailTypeId) {
        this.detailTypeId = detailTypeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getS3id() {
        return s3id;
    }

    public void setS3id(String s3id) {
        this.s3id = s3id;
    }

    /**
     * toXml("upload") produces "<upload><detailTypeId>…</detailTypeId>…</upload>", with the
     * description in CDATA. The s3id goes through Utilities.makeElement, while the other fields
     * are formatted directly, so a null among them prints as "null".
     */
    public String toXml(String name) {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("<%s>", name));
        sb.append(String.format("<detailTypeId>%s</detailTypeId>", detailTypeId));
        sb.append(String.format("<description><![CDATA[%s]]></description>", description));
        sb.append(String.format("<fileName>%s</fileName>", fileName));
        Utilities.makeElement(sb, "s3id", s3id);
        sb.append(String.format("</%s>", name));
        return sb.toString();
    }

}
