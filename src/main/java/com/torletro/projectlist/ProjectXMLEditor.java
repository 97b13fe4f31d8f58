/*
 * Loads a project XML file or stream into a DOM Document and hands that same Document to a
 * ProjectDOMEditor, which receives every settings and clip call. The tree is written back to a
 * file on request. One setXmlPath overload must succeed before the accessors are used, since the
 * DOM editor has no document until then. Edits stay in memory until saveXmlTo serializes them.
 */
package com.torletro.projectlist;

import android.util.Log;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ProjectXMLEditor {
    private static final String TAG = "ProjectXMLLoader";

    private Document mDocument = null;
    /**
     * Path of the loaded file. It starts empty and is updated only after a file parses, so calling
     * setXmlPath again with the same path skips reparsing and keeps unsaved edits.
     */
    private String mXmlPath = "";
    /**
     * Receives mDocument on each successful load, so its edits land in the tree that saveXmlTo
     * writes.
     */
    private ProjectDOMEditor mProjectDOM = new ProjectDOMEditor();

    /**
     * Returns true without reading when the path equals the one already loaded. Otherwise it
     * parses the file and returns false on failure, in which case mXmlPath is not updated.
     */
    public boolean setXmlPath(String xmlPath) {
        if (!mXmlPath.equals(xmlPath)) {
            mDocument = readDocFromXml(xmlPath);
            if (mDocument == null) return false;

            mXmlPath = xmlPath;
            mProjectDOM.setDocument(mDocument);
        }
        return true;
    }

    /**
     * Always parses the stream, even when a document is already loaded, and leaves mXmlPath
     * unchanged.
     */
    public boolean setXmlPath(InputStream is) {
        mDocument = readDocFromXml(is);
        if (mDocument == null) return false;

        mProjectDOM.setDocument(mDocument);
        return true;
    }

    public Document getDocument() {
        return mDocument;
    }

    /**
     * Writes the current tree to xmlPath, which need not be the loaded path. It is synchronized so
     * that two saves on the same editor run one after the other. Returns false if the transform
     * fails.
     */
    public synchronized boolean saveXmlTo(String xmlPath) {
        return writeXmlFromDoc(mDocument, xmlPath);
    }

    public void setTitle(String title) {
        mProjectDOM.setTitle(title);
    }
    public String getTitle() {
        return mProjectDOM.getTitle();
    }
    public void setThumbnailPath(String path) {
        mProjectDOM.setThumbnailPath(path);
    }
    public String getThumbnailPath() {
        return mProjectDOM.getThumbnailPath();
    }
    public void setThumbnailSrcTitle(String title) {
        mProjectDOM.setThumbnailSrcTitle(title);
    }
    public String getThumbnailSrcTitle() {
        return mProjectDOM.getThumbnailSrcTitle();
    }
    public void setThumbnailSrcThemeId(String id) {
        mProjectDOM.setThumbnailSrcThemeId(id);
    }
    public String getThumbnailSrcThemeId() {
        return mProjectDOM.getThumbnailSrcThemeId();
    }
    public void setThumbnailSrcClip(String clipSrc) {
        mProjectDOM.setThumbnailSrcClip(clipSrc);
    }
    public String getThumbnailSrcClip() {
        return mProjectDOM.getThumbnailSrcClip();
    }
    public void setThemeId(String id) {
        mProjectDOM.setThemeId(id);
    }
    public String getThemeId() {
        return mProjectDOM.getThemeId();
    }
    public void setVideoSoundBalance(String value) {
        mProjectDOM.setVideoSoundBalance(value);
    }
    public String getVideoSoundBalance() {
        return mProjectDOM.getVideoSoundBalance();
    }
    public int getVideoClipCount() {
        return mProjectDOM.getVideoClipCount();
    }
    public String getVideoClipId(int index) {
        return mProjectDOM.getVideoClipId(index);
    }
    public String getVideoClipPath(int index) {
        return mProjectDOM.getVideoClipPath(index);
    }
    public String getVideoClipPosition(int index) {
        return mProjectDOM.getVideoClipPosition(index);
    }
    public String getVideoClipOffset(int index) {
        return mProjectDOM.getVideoClipOffset(index);
    }
    public String getVideoClipDuration(int index) {
        return mProjectDOM.getVideoClipDuration(index);
    }
    public String getVideoClipEnterTransType(int index) {
        return mProjectDOM.getVideoClipEnterTransType(index);
    }
    public String getVideoClipLeaveTransType(int index) {
        return mProjectDOM.getVideoClipLeaveTransType(index);
    }
    public String getVideoClipSourceMediaType(int index) {
        return mProjectDOM.getVideoClipSourceMediaType(index);
    }
    public int getAudioClipCount() {
        return mProjectDOM.getAudioClipCount();
    }
    public String getAudioClipId(int index) {
        return mProjectDOM.getAudioClipId(index);
    }
    public String getAudioClipPath(int index) {
        return mProjectDOM.getAudioClipPath(index);
    }
    public String getAudioClipPosition(int index) {
        return mProjectDOM.getAudioClipPosition(index);
    }
    public String getAudioClipOffset(int index) {
        return mProjectDOM.getAudioClipOffset(index);
    }
    public String getAudioClipDuration(int index) {
        return mProjectDOM.getAudioClipDuration(index);
    }
    public void emptyVideoClip() {
        mProjectDOM.emptyVideoClip();
    }
    public void emptyAudioClip() {
        mProjectDOM.emptyAudioClip();
    }
    public void addVideoClip(
            int id,
            String path,
            long position,
            long offset,
            long duration,
            int enterTransType,
            int leaveTransType,
            int sourceMediaType
    ) {
        mProjectDOM.addVideoClip(
                id, path, position, offset, duration, enterTransType, leaveTransType, sourceMediaType);
    }
    public void addAudioClip(
            int id,
            String path,
            long position,
            long offset,
            long duration
    ) {
        mProjectDOM.addAudioClip(id, path, position, offset, duration);
    }
    public void removeVideoClip(int index) {
        mProjectDOM.removeVideoClip(index);
    }
    public void reorderVideoClip(int indexFrom, int indexTo) {
        mProjectDOM.reorderVideoClip(indexFrom, indexTo);
    }

    private Document readDocFromXml(String xmlPath) {
        Document doc = null;
        try{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse("file://" + xmlPath);
        }
        catch(Exception e){
            Log.w(TAG, "Xml is broken! file = " + xmlPath);
        }
        return doc;
    }

    private Document readDocFromXml(InputStream is) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // A failure prints a stack trace and returns null, which setXmlPath reports as false.
            doc = db.parse(is);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    // Keeps the parser from resolving external entities; features the parser lacks are skipped
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
    }

    private boolean writeXmlFromDoc(Document doc, String xmlPath) {
        try {
            // A transformer created without a stylesheet copies the DOM unchanged into the output
            // file, creating or overwriting it. Any failure is logged and reported as false.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(new File(xmlPath)));
        } catch (Exception e) {
            Log.w(TAG, "Cannot write xml! file = " + xmlPath);
            return false;
        }
        return true;
    }
}
