/*
 * Reads and edits a project description held as a W3C DOM tree. Scalar settings live as attributes
 * of the first element with a given tag, and video and audio clips are VideoClip and AudioClip
 * elements appended under the first VideoSource or AudioSource element. Every public method works
 * on the document passed to setDocument, so that call must come first. Elements are found
 * document-wide with getElementsByTagName, so a clip index is the element's position in document
 * order among all elements with that tag. Attribute access goes through the private by-index
 * helpers, and structural edits go through appendNode, getNode, addNode and removeNode, which
 * change the tree in place.
 */
package com.torletro.projectlist;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectDOMEditor {
    private static final String TAG = "ProjectDOM";

    private static final String sInformation = "Information";
    private static final String sTitle = "title";
    private static final String sThumbnail = "Thumbnail";
    private static final String sSrc = "src";
    private static final String sClipSrc = "clip_src";
    private static final String sID = "id";
    private static final String sTheme = "Theme";
    private static final String sVideoSoundBalance = "VideoSoundBalance";
    private static final String sValue = "value";
    private static final String sVideoClip = "VideoClip";
    private static final String sVideoSource = "VideoSource";
    private static final String sAudioClip = "AudioClip";
    private static final String sAudioSource = "AudioSource";
    private static final String sPosition = "position";
    private static final String sOffset = "offset";
    private static final String sDuration = "duration";
    private static final String sEnterTransType = "enter_trans_type";
    private static final String sLeaveTransType = "leave_trans_type";
    private static final String sSourceMediaType = "source_media_type";

    /**
     * Shared tree that every method reads and changes. It is null until setDocument is called, and
     * any accessor used before then throws NullPointerException from getElementsByTagName or
     * createElement.
     */
    private Document mDocument = null;

    /**
     * Keeps the reference itself, so later edits change the caller's document, which
     * ProjectXMLEditor serializes when saving.
     */
    public void setDocument(Document doc) {
        mDocument = doc;
    }

    public Document getDocument() {
        return mDocument;
    }

    public void setTitle(String title) {
        setAttributeOfUniqueNode(mDocument, sInformation, sTitle, title);
    }

    /**
     * Returns "" when there is no Information element.
     */
    public String getTitle() {
        return parseAttributeOfUniqueNode(mDocument, sInformation, sTitle);
    }

    public void setThumbnailPath(String path) {
        setAttributeOfUniqueNode(mDocument, sThumbnail, sSrc, path);
    }

    public String getThumbnailPath() {
        return parseAttributeOfUniqueNode(mDocument, sThumbnail, sSrc);
    }

    public void setThumbnailSrcTitle(String title) {
        setAttributeOfUniqueNode(mDocument, sThumbnail, sTitle, title);
    }

    public String getThumbnailSrcTitle() {
        return parseAttributeOfUniqueNode(mDocument, sThumbnail, sTitle);
    }

    public void setThumbnailSrcThemeId(String id) {
        setAttributeOfUniqueNode(mDocument, sThumbnail, sID, id);
    }

    public String getThumbnailSrcThemeId() {
        return parseAttributeOfUniqueNode(mDocument, sThumbnail, sID);
    }

    public void setThumbnailSrcClip(String clipSrc) {
        setAttributeOfUniqueNode(mDocument, sThumbnail, sClipSrc, clipSrc);
    }

    public String getThumbnailSrcClip() {
        return parseAttributeOfUniqueNode(mDocument, sThumbnail, sClipSrc);
    }

    public void setThemeId(String id) {
        setAttributeOfUniqueNode(mDocument, sTheme, sID, id);
    }

    public String getThemeId() {
        return parseAttributeOfUniqueNode(mDocument, sTheme, sID);
    }

    public void setVideoSoundBalance(String value) {
        setAttributeOfUniqueNode(mDocument, sVideoSoundBalance, sValue, value);
    }

    public String getVideoSoundBalance() {
        return parseAttributeOfUniqueNode(mDocument, sVideoSoundBalance, sValue);
    }

    /**
     * Counts VideoClip elements anywhere in the document, so the valid index range for the
     * getVideoClip accessors is 0 to count-1.
     */
    public int getVideoClipCount() {
        return getNodeCount(mDocument, sVideoClip);
    }

    /**
     * Values come back as the stored strings, for example "1500" for a duration of 1500 written by
     * addVideoClip, and callers must parse them.
     */
    public String getVideoClipId(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sID, index);
    }

    public String getVideoClipPath(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sSrc, index);
    }

    public String getVideoClipPosition(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sPosition, index);
    }

    public String getVideoClipOffset(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sOffset, index);
    }

    public String getVideoClipDuration(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sDuration, index);
    }

    public String getVideoClipEnterTransType(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sEnterTransType, index);
    }

    public String getVideoClipLeaveTransType(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sLeaveTransType, index);
    }

    public String getVideoClipSourceMediaType(int index) {
        return parseAttributeOfSpecificNode(mDocument, sVideoClip, sSourceMediaType, index);
    }

    public int getAudioClipCount() {
        return getNodeCount(mDocument, sAudioClip);
    }

    public String getAudioClipId(int index) {
        return parseAttributeOfSpecificNode(mDocument, sAudioClip, sID, index);
    }

    public String getAudioClipPath(int index) {
        return parseAttributeOfSpecificNode(mDocument, sAudioClip, sSrc, index);
    }

    public String getAudioClipPosition(int index) {
        return parseAttributeOfSpecificNode(mDocument, sAudioClip, sPosition, index);
    }

    public String getAudioClipOffset(int index) {
        return parseAttributeOfSpecificNode(mDocument, sAudioClip, sOffset, index);
    }

    public String getAudioClipDuration(int index) {
        return parseAttributeOfSpecificNode(mDocument, sAudioClip, sDuration, index);
    }

    ///
    /// Parsing functions : for project attributes
    ///
    private void setAttributeOfUniqueNode(Document doc, String tag, String attr, String value) {
        // Scalar settings always use the first matching element, and later elements with the same
        // tag are never touched.
        final int uiIndex = 0;
        setAttributeOfSpecificNode(doc, tag, attr, uiIndex, value);
    }

    /**
     * Overwrites an attribute that already exists on the index-th element with this tag.
     * getNamedItem returns null for an absent attribute, and the chained call then throws
     * NullPointerException, so this cannot add a new attribute. A negative index, or one not below
     * the element count, matches no iteration and leaves the tree unchanged.
     */
    private void setAttributeOfSpecificNode(Document doc, String tag, String attr, int index, String value) {
        NodeList nodeList = doc.getElementsByTagName(tag); // Get all nodes with identical given tag name
        if(null != nodeList) {
            // use given index to locate specific node
            for(int i = 0; i < nodeList.getLength(); i++) {
                if(i == index) {
                    nodeList.item(i)
                            .getAttributes()
                            .getNamedItem(attr)
                            .setNodeValue(value);
                    break;
                }
            }
        }
    }

    private String parseAttributeOfUniqueNode(Document doc, String tag, String attr) {
        final int uiIndex = 0;
        return parseAttributeOfSpecificNode(doc, tag, attr, uiIndex);
    }

    /**
     * Returns "" when the tag is absent or the index is out of range, so that result cannot be
     * told apart from an attribute stored as empty. An element that lacks the attribute throws
     * NullPointerException instead.
     */
    private String parseAttributeOfSpecificNode(Document doc, String tag, String attr, int index) {
        String attrValue = "";
        NodeList nodeList = doc.getElementsByTagName(tag); // Get all nodes with identical given tag name
        if(null != nodeList) {
            // use given index to locate specific node
            for(int i = 0; i < nodeList.getLength(); i++) {
                if(i == index) {
                    attrValue = nodeList.item(i).getAttributes().getNamedItem(attr).getNodeValue();
                    break;
                }
            }
        }
        return attrValue;
    }

    private int getNodeCount(Document doc, String tag) {
        NodeList nodeList = doc.getElementsByTagName(tag);
        // Gives 0 when no element has this tag.
        return nodeList.getLength();
    }

    ///
    /// Parsing functions : for video/audio clip
    ///
    public void emptyVideoClip() {
        // Removes every child of the first VideoSource, including whitespace text and any non-clip
        // elements. It does nothing when no VideoSource element exists.
        final int uiIndex = 0; // index of source
        removeChildNodes(mDocument, sVideoSource, uiIndex);
    }

    public void emptyAudioClip() {
        final int uiIndex = 0; // index of source
        removeChildNodes(mDocument, sAudioSource, uiIndex);
    }

    private void removeChildNodes(Document doc, String parentTag, int index) {
        NodeList nodeList = doc.getElementsByTagName(parentTag); // Get all nodes with identical given tag name
        if(null != nodeList) {
            // use given index to locate specific node
            for(int i = 0; i < nodeList.getLength(); i++) {
                if(i == index) {
                    Node parent = nodeList.item(i);
                    if(parent == null) return;
                    // Re-reads the first child after each removal, because the removed node is
                    // detached from its siblings. The loop ends once the parent has no children
                    // left.
                    Node child = parent.getFirstChild();
                    while(child != null) {
                        try {
                            parent.removeChild(child);
                            child = parent.getFirstChild();
                        } catch(DOMException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds a VideoClip element, storing each number as its decimal string (position 1500 becomes
     * "1500"), and appends it as the last child of the first VideoSource. With no VideoSource
     * element, the new element is created but never attached. Only DOMException is caught here, so
     * a null document still throws NullPointerException.
     */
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
        try {
            Element elem = mDocument.createElement(sVideoClip);
            elem.setAttribute(sID, String.valueOf(id));
            elem.setAttribute(sSrc, path);
            elem.setAttribute(sPosition, String.valueOf(position));
            elem.setAttribute(sOffset, String.valueOf(offset));
            elem.setAttribute(sDuration, String.valueOf(duration));
            elem.setAttribute(sEnterTransType, String.valueOf(enterTransType));
            elem.setAttribute(sLeaveTransType, String.valueOf(leaveTransType));
            elem.setAttribute(sSourceMediaType, String.valueOf(sourceMediaType));

            int index = 0; // index of source
            appendNode(mDocument, sVideoSource, index, elem);
        } catch(DOMException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the index-th VideoClip in document order from whatever parent holds it. An
     * out-of-range index changes nothing.
     */
    public void removeVideoClip(int index) {
        removeNode(mDocument, sVideoClip, index);
    }

    /**
     * indexTo counts the list after the removal. With clips A B C D, reorderVideoClip(0, 2)
     * removes A, leaving B C D, then inserts A before D, giving B C A D. An indexTo at or past the
     * remaining count appends at the end. An out-of-range indexFrom leaves the tree as it was,
     * since addNode ignores a null node.
     */
    public void reorderVideoClip(int indexFrom, int indexTo) {
        Node deletedNode = removeNode(mDocument, sVideoClip, indexFrom);
        addNode(mDocument, sVideoSource, 0, sVideoClip, indexTo, deletedNode);
    }

    /**
     * Follows the same pattern as addVideoClip but without the transition and media-type
     * attributes, and the element goes to the end of the first AudioSource.
     */
    public void addAudioClip(
            int id,
            String path,
            long position,
            long offset,
            long duration
    ) {
        try {
            Element elem = mDocument.createElement(sAudioClip);
            elem.setAttribute(sID, String.valueOf(id));
            elem.setAttribute(sSrc, path);
            elem.setAttribute(sPosition, String.valueOf(position));
            elem.setAttribute(sOffset, String.valueOf(offset));
            elem.setAttribute(sDuration, String.valueOf(duration));

            int index = 0; // index of source
            appendNode(mDocument, sAudioSource, index, elem);
        } catch(DOMException e) {
            e.printStackTrace();
        }
    }

    ///
    /// DOM operation functions
    ///
    private void appendNode(Document doc, String parentTag, int index, Node node) {
        // Attaches node as the last child of the index-th parentTag element. With no such element
        // the node stays detached, and a DOMException from appendChild is printed and swallowed.
        NodeList nodeList = doc.getElementsByTagName(parentTag); // Get all nodes with identical given tag name
        if(null != nodeList) {
            // use given index to locate specific node
            for(int i = 0; i < nodeList.getLength(); i++) {
                if(i == index) {
                    Node parent = nodeList.item(i);
                    if(parent == null) return;
                    try {
                        parent.appendChild(node);
                    } catch(DOMException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * A simpler way to get Node, only works for unique parent
     */
    private Node getNode(Document doc, String tag, int index) {
        // Returns the index-th element with this tag in document order, or null for an absent tag
        // or an out-of-range index.
        NodeList nodeList = doc.getElementsByTagName(tag);
        if(null != nodeList) {
            // use given index to locate specific node
            for(int idx = 0; idx < nodeList.getLength(); idx++) {
                if(idx == index) {
                    return nodeList.item(idx);
                }
            }
        }
        return null;
    }

    /**
     * A simpler way to append node, only works for unique parent
     */
    private void addNode(
            Document doc,
            String tagOfParent,
            int indexOfParent,
            String tagOfReferredChild,
            int indexOfReferredChild,
            Node newChild
    ) {
        // Both lookups read the tree as it is now, so after a removal indexOfReferredChild counts
        // the remaining elements. insertBefore requires the referred element to be a child of
        // parentNode; otherwise the DOM throws DOMException, which is not caught here.
        Node parentNode = getNode(doc, tagOfParent, indexOfParent);
        Node referredChild = getNode(doc, tagOfReferredChild, indexOfReferredChild);
        if(parentNode != null && newChild != null) {
            if(referredChild == null) { // null means append at end
                parentNode.appendChild(newChild);
            } else {
                parentNode.insertBefore(newChild, referredChild);
            }
        }
    }

    /**
     * The node is detached and returned so the caller can reinsert it. When the index is out of
     * range, null is returned.
     */
    private Node removeNode(Document doc, String tag, int index) {
        Node removedNode = null;
        NodeList nodeList = doc.getElementsByTagName(tag); // Get all nodes with identical given tag name
        if(null != nodeList) {
            // use given index to locate specific node
            for(int i = 0; i < nodeList.getLength(); i++) {
                if(i == index) {
                    removedNode = nodeList.item(i);
                    // Every element reached through the document has a parent, so getParentNode is
                    // non-null here. The detached node keeps its attributes and children, which
                    // lets reorderVideoClip reinsert it unchanged.
                    removedNode.getParentNode().removeChild(removedNode);
                    break;
                }
            }
        }
        return removedNode;
    }
}
