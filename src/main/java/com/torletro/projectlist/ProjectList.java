/*
 * Keeps the open video-editing project of an Android app in memory and mirrors its edits into the
 * project's XML file. onCreate seeds parallel lists of XML paths and parsed ProjectElement objects
 * with one empty slot, and mCurrentProjectIndex picks the slot that every accessor uses.
 * setCurrentProject or the lazy getProjectElement loads a file through the shared
 * ProjectXMLEditor, and parseXML turns its string fields into a ProjectElement holding ClipElement
 * lists. Setters change the element, then the editor's document, then save that document to the
 * slot's path, so the editor must hold the current project's document. The application object also
 * carries app-wide state.
 */
package com.torletro.projectlist;

import android.app.Application;
import android.content.Context;

import com.torletro.PowerDirectorMobile.Navigator.NavigationBar;
import com.torletro.utility.StorageMonitor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * As the Application subclass, one instance lives for the whole process and its onCreate runs
 * before any activity is created, so the fields below act as process-wide state shared by every
 * screen.
 */
public class ProjectList extends Application
{
    /** Debug */
    @SuppressWarnings("unused")
	private static final String TAG = "ProjectList";

    /**
     * Assigned in onCreate, so getAppContext returns null until the application has been created.
     */
    private static Context context;

    /**
     * XML file path of each project slot; its size is the project count that isValidIndex checks
     * against. Only onCreate adds to it, so it holds a single entry and slot 0 is the only valid
     * index; setCurrentProject(String) fills that entry.
     */
    private ArrayList<String> mXmlPathList = null;
    /**
     * Parsed project per slot, parallel to mXmlPathList; a null entry means the slot is not loaded
     * yet, and getProjectElement fills it on demand.
     */
    private ArrayList<ProjectElement> mProjectList;
    /**
     * Slot that the per-project getters and setters read and write. setCurrentProjectIndex changes
     * it without a range check, and when it falls outside the lists those methods return their
     * defaults (false, null or -1).
     */
    private int mCurrentProjectIndex = 0;
    /**
     * One parser and writer shared by all slots: it holds whichever document was loaded last
     * through parseXML, and every save writes that document to the path it is given.
     */
    private ProjectXMLEditor mXMLEditor;
    private StorageMonitor mStorageMonitor = new StorageMonitor();
    /**
     * Navigation stage kept here so screens can share it through setStage and getStage; null until
     * first set.
     */
    private NavigationBar.NavigationStage mStage;
    public boolean isAutoSelectModeEnabled = false;
    // flag to show frames per second
    public boolean showFPS = false;

    @Override
    public void onCreate() {
        // Publish the application context before anything can call getAppContext.
        ProjectList.context = getApplicationContext();
        mXMLEditor          = new ProjectXMLEditor();
        mXmlPathList        = new ArrayList<String>();
        mProjectList        = new ArrayList<ProjectElement>();

        // Seed one null entry in both lists so slot 0 exists: getProjectCount returns 1 and index
        // 0 passes isValidIndex before any project is loaded, while the null element tells
        // getProjectElement and isCurrentProjectExist that nothing has been parsed yet.
        mXmlPathList.add(null);
        mProjectList.add(null);
    }

    //////////////////////////////// Set current poject's data ///////////////////////////
    public boolean setTitle(int index, String title) {
        int current_index = mCurrentProjectIndex;

        // Result is false only when the current slot is invalid, true when nothing changed, and
        // otherwise whatever saveXmlTo reports.
        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            String originalString = getTitle(current_index);
            // The comparison is by reference, so only the identical String object skips the save;
            // an equal but distinct String is written again.
            boolean isDifferent = title != originalString;
            if (isDifferent == true) {
                // Order is element, then editor document, then file; the editor must already hold
                // this project's XML, since saveXmlTo writes the editor's loaded document to the
                // slot's path.
                getProjectElement(current_index).setTitle(title);
                mXMLEditor.setTitle(title);
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    /**
     * Returns null when the current slot is invalid; otherwise getProjectElement may first parse
     * the slot's XML, which also makes it the editor's document.
     */
    public String getTitle(int index) {
        int current_index = mCurrentProjectIndex;

        String r_string = null;
        if (isValidIndex(current_index)) {
            r_string = getProjectElement(current_index).getTitle();
        }
        return r_string;
    }

    /**
     * Same flow as setTitle for the thumbnail path: reference comparison, element update, editor
     * update, then save to the slot's path.
     */
    public boolean setThumbnailPath(int index, String thumbnailPath) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            String originalString = getThumbnailPath(current_index);

            boolean isDifferent = thumbnailPath != originalString;
            if (isDifferent == true) {
                getProjectElement(current_index).setThumbnailPath(thumbnailPath);
                mXMLEditor.setThumbnailPath(thumbnailPath);
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    public String getThumbnailPath(int index) {
        int current_index = mCurrentProjectIndex;

        // Null here means an invalid current slot; a loaded project may also hold null if the
        // editor returned it.
        String r_string = null;
        if (isValidIndex(current_index)) {
            r_string = getProjectElement(current_index).getThumbnailPath();
        }
        return r_string;
    }

    /**
     * Same flow as setTitle for the thumbnail source title, including the reference comparison of
     * the Strings.
     */
    public boolean setThumbnailSrcTitle(int index, String thumbnailSrcTitle) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            String originalString = getThumbnailSrcTitle(current_index);
            boolean isDifferent = thumbnailSrcTitle != originalString;
            if (isDifferent == true) {
                getProjectElement(current_index).setThumbnailSrcTitle(thumbnailSrcTitle);
                mXMLEditor.setThumbnailSrcTitle(thumbnailSrcTitle);
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    public String getThumbnailSrcTitle(int index) {
        int current_index = mCurrentProjectIndex;

        String r_string = null;
        if (isValidIndex(current_index)) {
            r_string = getProjectElement(current_index).getThumbnailSrcTitle();
        }
        return r_string;
    }

    /**
     * Unlike the String setters, ints compare by value, so passing the stored id returns true
     * without writing; the editor receives the decimal text, e.g. 12 becomes "12".
     */
    public boolean setThumbnailSrcThemeId(int index, int value) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            int originalValue = getThumbnailSrcThemeId(current_index);
            if (value != originalValue) {
                getProjectElement(current_index).setThumbnailSrcThemeId(value);
                mXMLEditor.setThumbnailSrcThemeId(Integer.toString(value));
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    public int getThumbnailSrcThemeId(int index) {
        int current_index = mCurrentProjectIndex;

        // -1 signals an invalid current slot, so a caller cannot tell it apart from a stored id of
        // -1.
        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getThumbnailSrcThemeId();
        }
        return r_value;
    }

    /**
     * Same flow as setTitle for the thumbnail source clip, with the same reference comparison.
     */
    public boolean setThumbnailSrcClip(int index, String thumbnailSrcClip) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            String originalString = getThumbnailSrcClip(current_index);
            boolean isDifferent = thumbnailSrcClip != originalString;
            if (isDifferent == true) {
                getProjectElement(current_index).setThumbnailSrcClip(thumbnailSrcClip);
                mXMLEditor.setThumbnailSrcClip(thumbnailSrcClip);
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    public String getThumbnailSrcClip(int index) {
        int current_index = mCurrentProjectIndex;

        String r_string = null;
        if (isValidIndex(current_index)) {
            r_string = getProjectElement(current_index).getThumbnailSrcClip();
        }
        return r_string;
    }

    /**
     * Value comparison and decimal-string write, exactly as in setThumbnailSrcThemeId.
     */
    public boolean setThemeId(int index, int value) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            int originalValue = getThemeId(current_index);
            if (value != originalValue) {
                getProjectElement(current_index).setThemeId(value);
                mXMLEditor.setThemeId(Integer.toString(value));
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    public int getThemeId(int index) {
        int current_index = mCurrentProjectIndex;

        // -1 is the invalid-slot default, indistinguishable from a stored theme id of -1.
        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getThemeId();
        }
        return r_value;
    }

    /**
     * The double is compared with != and written with String.valueOf, so 0.5 is stored as "0.5".
     * This setter keeps out-of-range values as given; only parseXML clamps them on the next load.
     */
    public boolean setVideoSoundBalance(int index, double value) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            double originalValue = getVideoSoundBalance(current_index);
            if (value != originalValue) {
                getProjectElement(current_index).setVideoSoundBalance(value);
                mXMLEditor.setVideoSoundBalance(String.valueOf(value));
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    public double getVideoSoundBalance(int index) {
        int current_index = mCurrentProjectIndex;

        // -1 marks an invalid slot; a freshly parsed value lies in [0.0, 1.0] (or is NaN) because
        // of parseXML's clamp, so -1 cannot come from a newly loaded file.
        double r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoSoundBalance();
        }
        return r_value;
    }

    /**
     * Replaces the element's whole video list with clipList, then rebuilds the editor's video
     * section from it through saveVideoClip; returns false for an invalid slot, otherwise the save
     * result.
     */
    public boolean updateVideoClip(int projectElementIndex, ArrayList<ClipElement> clipList) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            getProjectElement(current_index).updateVideoClip(clipList);
            ret = saveVideoClip(current_index);
        }
        return ret;
    }

    /**
     * Removes by position from both the element and the editor instead of rebuilding, so both
     * lists must already be in the same order; a clipIndex outside the element's list makes
     * ArrayList.remove throw IndexOutOfBoundsException before the editor is touched.
     */
    public boolean removeVideoClip(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            getProjectElement(current_index).removeVideoClip(clipIndex);

            mXMLEditor.removeVideoClip(clipIndex);
            ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
        }
        return ret;
    }

    /**
     * Equal indexes return true without a write. Otherwise the element moves the clip (see
     * ProjectElement.reorderVideoClip) and the editor gets the same two indexes, so both sides
     * must interpret them alike to stay in step.
     */
    public boolean reorderVideoClip(int projectElementIndex, int clipIndexFrom, int clipIndexTo) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            ret = true;
            boolean isDifferent = clipIndexFrom != clipIndexTo;
            if (isDifferent == true) {
                getProjectElement(current_index).reorderVideoClip(clipIndexFrom, clipIndexTo);

                mXMLEditor.reorderVideoClip(clipIndexFrom, clipIndexTo);
                ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
            }
        }
        return ret;
    }

    /**
     * Rebuilds the editor's video section from scratch: it is emptied, each of the element's clips
     * is appended in list order with all eight fields, and the document is saved. Starting from
     * empty is what keeps the file's clip order equal to the element's order.
     */
    private boolean saveVideoClip(int projectElementIndex) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            mXMLEditor.emptyVideoClip();
            ProjectElement projectElement = getProjectElement(current_index);
            for (int i=0; i<projectElement.getVideoCount(); i++) {
                mXMLEditor.addVideoClip(projectElement.getVideoClipId(i),
                        projectElement.getVideoClipPath(i),
                        projectElement.getVideoClipPosition(i),
                        projectElement.getVideoClipOffset(i),
                        projectElement.getVideoClipDuration(i),
                        projectElement.getVideoClipEnterTransType(i),
                        projectElement.getVideoClipLeaveTransType(i),
                        projectElement.getVideoClipSourceMediaType(i));
            }
            ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
        }
        return ret;
    }

    /**
     * Leaves at most one audio clip on the element (none when path is null or empty), then
     * rebuilds the editor's audio section through saveAudioClip.
     */
    public boolean updateAudioClip(int projectElementIndex,
            int id, String path, long position, long offset, long duration) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            getProjectElement(current_index).updateAudioClip(id, path, position, offset, duration);
            ret = saveAudioClip(current_index);
        }
        return ret;
    }

    /**
     * Unlike removeVideoClip, this rebuilds the editor's audio section from the element after the
     * removal rather than removing by index in the editor.
     */
    public boolean removeAudioClip(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            getProjectElement(current_index).removeAudioClip(clipIndex);
            ret = saveAudioClip(current_index);
        }
        return ret;
    }

    /**
     * Same empty-then-refill pattern as saveVideoClip, passing only the five audio fields.
     */
    private boolean saveAudioClip(int projectElementIndex) {
        int current_index = mCurrentProjectIndex;

        boolean ret = false;
        if (isValidIndex(current_index)) {
            mXMLEditor.emptyAudioClip();
            ProjectElement projectElement = getProjectElement(current_index);
            for (int i=0; i<projectElement.getAudioCount(); i++) {
                mXMLEditor.addAudioClip(projectElement.getAudioClipId(i),
                                        projectElement.getAudioClipPath(i),
                                        projectElement.getAudioClipPosition(i),
                                        projectElement.getAudioClipOffset(i),
                                        projectElement.getAudioClipDuration(i));
            }
            ret = mXMLEditor.saveXmlTo(mXmlPathList.get(current_index));
        }
        return ret;
    }

    //////////////////////////////// Set & Get current poject's data ///////////////////////////

    //////////////////////////////// Get current poject's data /////////////////////////////////
    public int getVideoClipCount(int projectElementIndex) {
        int current_index = mCurrentProjectIndex;

        // -1 marks an invalid current slot; 0 is a valid, empty video track.
        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoCount();
        }
        return r_value;
    }

    /**
     * Clip getters return -1 or null only for an invalid slot; a clipIndex outside the list
     * reaches ArrayList.get and throws IndexOutOfBoundsException.
     */
    public int getVideoClipId(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipId(clipIndex);
        }
        return r_value;
    }

    public String getVideoClipPath(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        String r_string = null;
        if (isValidIndex(current_index)) {
        	r_string = getProjectElement(current_index).getVideoClipPath(clipIndex);
        }
        return r_string;
    }

    /**
     * Changes only the in-memory clip, using the same reference comparison as setTitle; nothing
     * goes to the editor or the file, so the new path reaches disk only when a later saveVideoClip
     * rebuild runs, for instance through updateVideoClip.
     */
    public void setVideoClipPath(int projectElementIndex, int clipIndex, String path) {
        int current_index = mCurrentProjectIndex;

        if (isValidIndex(current_index)) {
        	String originalString = getVideoClipPath(current_index, clipIndex);
            boolean isDifferent = path != originalString;
            if (isDifferent == true) {
            	getProjectElement(current_index).setVideoClipPath(clipIndex, path);
            }
        }
    }

    public long getVideoClipPosition(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        long r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipPosition(clipIndex);
        }
        return r_value;
    }

    public long getVideoClipOffset(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        long r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipOffset(clipIndex);
        }
        return r_value;
    }

    public long getVideoClipDuration(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        long r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipDuration(clipIndex);
        }
        return r_value;
    }

    /**
     * Transition types come from the clip as stored; clips created by parseXML carry the values
     * read from the file.
     */
    public int getVideoClipEnterTransType(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipEnterTransType(clipIndex);
        }
        return r_value;
    }

    public int getVideoClipLeaveTransType(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipLeaveTransType(clipIndex);
        }
        return r_value;
    }

    /**
     * -1 here may mean an invalid slot or a stored value; audio clips built by addAudioClip also
     * carry -1 as source media type.
     */
    public int getVideoClipSourceMediaType(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getVideoClipSourceMediaType(clipIndex);
        }
        return r_value;
    }

    /**
     * Through this class's own paths the audio count is 0 or 1, because parseXML reads only the
     * first audio clip and updateAudioClip adds at most one.
     */
    public int getAudioClipCount(int projectElementIndex) {
        int current_index = mCurrentProjectIndex;

        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getAudioCount();
        }
        return r_value;
    }

    public int getAudioClipId(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        int r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getAudioClipId(clipIndex);
        }
        return r_value;
    }

    public String getAudioClipPath(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        String r_string = null;
        if (isValidIndex(current_index)) {
            r_string = getProjectElement(current_index).getAudioClipPath(clipIndex);
        }
        return r_string;
    }

    public long getAudioClipPosition(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        long r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getAudioClipPosition(clipIndex);
        }
        return r_value;
    }

    public long getAudioClipOffset(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        long r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getAudioClipOffset(clipIndex);
        }
        return r_value;
    }

    public long getAudioClipDuration(int projectElementIndex, int clipIndex) {
        int current_index = mCurrentProjectIndex;

        long r_value = -1;
        if (isValidIndex(current_index)) {
            r_value = getProjectElement(current_index).getAudioClipDuration(clipIndex);
        }
        return r_value;
    }

    //////////////////////////////// Get current poject's data ///////////////////////////

    public int getProjectCount() {
        // Size of the path list, which onCreate makes 1; before onCreate the list is still null
        // and this call throws NullPointerException.
        return mXmlPathList.size();
    }

    public int getCurrentProjectIndex() {
        return mCurrentProjectIndex;
    }

    /**
     * No range check here; callers must keep the index below getProjectCount, or
     * isCurrentProjectExist throws from ArrayList.get and the other accessors fall back to their
     * defaults.
     */
    public void setCurrentProjectIndex(int index) {
        mCurrentProjectIndex = index;
    }

    /**
     * Reports only whether a parsed element is cached in the slot; it does not parse, so a slot
     * with a path but no cached element reports false.
     */
    public boolean isCurrentProjectExist() {
        boolean ret = false;
        if (mProjectList.get(mCurrentProjectIndex) != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Parses from a stream into the current slot but leaves the slot's path as it was (null after
     * onCreate), and later saves go to that path. When the editor cannot load the stream it
     * returns false and keeps the old element.
     */
    public boolean setCurrentProject(InputStream is) {
        ProjectElement project_element = parseXML(is);
        boolean ret = false;
        if (project_element != null) {
            mProjectList.set(mCurrentProjectIndex, project_element);
            ret =  true;
        }
        return ret;
    }

    /**
     * xmlPath must be non-null because length() is called on it, and an empty path returns false.
     * Path and element are stored together only after a successful parse, so a failed load leaves
     * both lists unchanged.
     */
    public boolean setCurrentProject(String xmlPath) {
        boolean ret = false;

        if(xmlPath.length() > 0) {
            ProjectElement project_element = parseXML(xmlPath);
            if (project_element != null) {
                mXmlPathList.set(mCurrentProjectIndex, xmlPath);
                mProjectList.set(mCurrentProjectIndex, project_element);
                ret =  true;
            }
        }
        return ret;
    }

    /**
     * Reads the count from the editor's loaded document rather than from the cached
     * ProjectElement, so it reflects whatever XML the editor last loaded or rebuilt.
     */
    public int getProjectVideoCount(int projectElementIndex) {
    	return mXMLEditor.getVideoClipCount();
    }

    /**
     * Returns the slot's XML file name without its last extension: "dir/trip.v2.xml" gives
     * "trip.v2", and a name with no dot comes back whole. The slot's path must be set, since File
     * rejects a null path with NullPointerException.
     */
    public String getName(int index) {
        File file   = new File(mXmlPathList.get(index));
        String name = file.getName();
        int i = name.lastIndexOf(".");
        if(i >= 0)
            name = name.substring(0, i);
        return name;
    }

    ////////////////////////// Operation of data structure /////////////////////////////
    private boolean isValidIndex(int index) {
        // Checks the path list only, so a valid index may still have a null cached element.
        if (index >= 0 && index < getProjectCount())
            return true;
        else
            return false;
    }

    /**
     * Lazy load: when the slot is empty and the index valid, the slot's XML is parsed and cached.
     * Parsing also makes that file the editor's current document, which the following save depends
     * on. A failed parse caches null, so the next call tries again, and callers get null back.
     */
    private ProjectElement getProjectElement(int index) {
        ProjectElement project_element = mProjectList.get(index);
        if (project_element == null && isValidIndex(index)) {
            project_element = parseXML(mXmlPathList.get(index));
            mProjectList.set(index, project_element);
        }
        return project_element;
    }

    /**
     * Public form of the lazy loader for the current slot, with the same caching and the same side
     * effect on the editor's loaded document.
     */
    public ProjectElement getProjectElement() {
        int index = mCurrentProjectIndex;
        ProjectElement project_element = mProjectList.get(index);
        if (project_element == null && isValidIndex(index)) {
            project_element = parseXML(mXmlPathList.get(index));
            mProjectList.set(index, project_element);
        }
        return project_element;
    }

    /**
     * Both overloads return null when the editor refuses the source; otherwise parseXML() reads
     * the document the editor now holds.
     */
    private ProjectElement parseXML(InputStream is) {
        if(mXMLEditor.setXmlPath(is)) {
            return parseXML();
        }
        return null;
    }

    private ProjectElement parseXML(String in_path) {
        if(mXMLEditor.setXmlPath(in_path)) {
            return parseXML();
        }
        return null;
    }

    /**
     * Builds a ProjectElement from the editor's current document. Numeric fields arrive as Strings
     * and go through Integer.valueOf, Long.valueOf and Double.valueOf, so a missing or non-numeric
     * value throws NumberFormatException (NullPointerException for Double.valueOf on null) instead
     * of yielding null.
     */
    private ProjectElement parseXML() {
        String title = mXMLEditor.getTitle();
        String thumbnailPath = mXMLEditor.getThumbnailPath();
        String thumbnailSrcTitle = mXMLEditor.getThumbnailSrcTitle();
        int thumbnailSrcThemeId = Integer.valueOf(mXMLEditor.getThumbnailSrcThemeId());
        String thumbnailSrcClip = mXMLEditor.getThumbnailSrcClip();
        int themeId = Integer.valueOf(mXMLEditor.getThemeId());
        // In the clamp below, a stored 1.3 becomes 1.0 and -0.2 becomes 0.0; NaN fails both
        // comparisons and passes through unchanged.
        double videoSoundBalance = Double.valueOf(mXMLEditor.getVideoSoundBalance());
        // Trim to range [0.0, 1.0]
        if (videoSoundBalance < 0.0)
	        videoSoundBalance = 0.0;
        else if (videoSoundBalance > 1.0)
	        videoSoundBalance = 1.0;

        ProjectElement projectElement = new ProjectElement(title,
                                                           thumbnailPath, thumbnailSrcTitle,
                                                           thumbnailSrcThemeId, thumbnailSrcClip,
                                                           themeId, videoSoundBalance);

        // Video clips are appended in document order, so clip i of the element matches clip i of
        // the editor, which removeVideoClip and reorderVideoClip rely on.
        for (int i=0; i<mXMLEditor.getVideoClipCount(); i++) {
            int id = Integer.valueOf(mXMLEditor.getVideoClipId(i));
            String path = mXMLEditor.getVideoClipPath(i);
            long position = Long.valueOf(mXMLEditor.getVideoClipPosition(i));
            long offset = Long.valueOf(mXMLEditor.getVideoClipOffset(i));
            long duration = Long.valueOf(mXMLEditor.getVideoClipDuration(i));
            int enter_trans_type = Integer.valueOf(mXMLEditor.getVideoClipEnterTransType(i));
            int leave_trans_type = Integer.valueOf(mXMLEditor.getVideoClipLeaveTransType(i));
            int source_media_type = Integer.valueOf(mXMLEditor.getVideoClipSourceMediaType(i));

            projectElement.addVideoClip(id, path,
                                        position, offset, duration,
                                        enter_trans_type, leave_trans_type, source_media_type);
        }

        // Only clip 0 is read even when the document holds more; a later saveAudioClip rebuilds
        // the audio section from the element's list alone.
        if (mXMLEditor.getAudioClipCount()>0) {
            // Get one audio
            int i = 0;
            int id = Integer.valueOf(mXMLEditor.getAudioClipId(i));
            String path = mXMLEditor.getAudioClipPath(i);
            long position = Long.valueOf(mXMLEditor.getAudioClipPosition(i));
            long offset = Long.valueOf(mXMLEditor.getAudioClipOffset(i));
            long duration = Long.valueOf(mXMLEditor.getAudioClipDuration(i));

            projectElement.addAudioClip(id, path,
                                        position, offset, duration);
        }
        return projectElement;
    }

    ///////////////////////////////////// Data Structure //////////////////////////////////////

    public static Context getAppContext() {
        return ProjectList.context;
    }

    public StorageMonitor getStorageMonitor() {
        return mStorageMonitor;
    }


    public void setStage(NavigationBar.NavigationStage stage) {
        mStage = stage;
    }

    public NavigationBar.NavigationStage getStage() {
        return mStage;
    }

    /**
     * In-memory model of one project: scalar settings plus ordered video and audio ClipElement
     * lists addressed by position. It does no saving itself; ProjectList pushes each change to the
     * XML editor.
     */
    public static class ProjectElement {

        /**
         * List order is timeline order and mirrors the editor's video section; package-visible, so
         * code in this package can reach it directly.
         */
        ArrayList<ClipElement> mVideoClipList = new ArrayList<ClipElement>();
        ArrayList<ClipElement> mAudioClipList = new ArrayList<ClipElement>();
        private String title;
        private String thumbnailPath;
        private String thumbnailSrcTitle;
        private int thumbnailSrcThemeId;
        private String thumbnailSrcClip;
        private int themeId;
        private double videoSoundBalance;

        public ProjectElement(
                String in_title,
                String in_thumbnailPath, String in_thumbnailSrcTitle,
                int in_thumbnailSrcThemeId, String in_thumbnailSrcClip,
                int in_themeId, double in_videoSoundBalance) {
            this.title = in_title;
            this.thumbnailPath = in_thumbnailPath;
            this.thumbnailSrcTitle = in_thumbnailSrcTitle;
            this.thumbnailSrcThemeId = in_thumbnailSrcThemeId;
            this.thumbnailSrcClip = in_thumbnailSrcClip;
            this.themeId = in_themeId;
            this.videoSoundBalance = in_videoSoundBalance;
        }

        /**
         * Appends at the end, so clips keep the order in which they are added.
         */
        public void addVideoClip(int id, String path,
                                long position, long offset, long duration,
                                int enter_trans_type, int leave_trans_type, int source_media_type) {
            ClipElement clip = new ClipElement(id, path,
                                               position, offset, duration,
                                               enter_trans_type, leave_trans_type, source_media_type);
            mVideoClipList.add(clip);
        }

        public void removeVideoClip(int index) {
            mVideoClipList.remove(index);
        }

        /**
         * Remove, then insert, so indexTo counts positions after the removal: for [A,B,C,D],
         * indexFrom 0 and indexTo 2 give [B,C,A,D], and indexFrom 3 with indexTo 0 gives
         * [D,A,B,C]. Either index out of range throws IndexOutOfBoundsException.
         */
        public void reorderVideoClip(int indexFrom, int indexTo) {
            ClipElement clip = mVideoClipList.remove(indexFrom);
            mVideoClipList.add(indexTo, clip);
        }

        /**
         * Audio clips get 0 for both transition types and -1 as source media type, the fields
         * ClipElement marks as video-only.
         */
        public void addAudioClip(int id, String path,
                long position, long offset, long duration) {
            ClipElement clip = new ClipElement(id, path,
                    position, offset, duration,
                    0, 0, -1);
            mAudioClipList.add(clip);
        }

        public void removeAudioClip(int index) {
            mAudioClipList.remove(index);
        }

        /**
         * Clearing first means null or an empty list leaves no video clips. The given ClipElement
         * objects are added themselves, not copied, so later changes made through the caller's
         * references show up in this project.
         */
        public void updateVideoClip(ArrayList<ClipElement> clipList) {
            mVideoClipList.clear();

            if (clipList != null) {
                for (int i=0; i<clipList.size(); i++) {
                    ClipElement clip = clipList.get(i);
                    mVideoClipList.add(clip);
                }
            }
        }

        /**
         * Clearing first means a null or empty path removes the audio track; any other path leaves
         * exactly one audio clip.
         */
        public void updateAudioClip(int id, String path,
                long position, long offset, long duration)  {
            mAudioClipList.clear();

            if (path != null && path.length() != 0) {
                addAudioClip(id, path, position, offset, duration);
            }
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String in_title) {
            this.title = in_title;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public void setThumbnailPath(String in_thumbnailPath) {
            this.thumbnailPath = in_thumbnailPath;
        }

        public String getThumbnailSrcTitle() {
            return thumbnailSrcTitle;
        }

        public void setThumbnailSrcTitle(String in_thumbnailSrcTitle) {
            this.thumbnailSrcTitle = in_thumbnailSrcTitle;
        }

        public int getThumbnailSrcThemeId() {
            return thumbnailSrcThemeId;
        }

        public void setThumbnailSrcThemeId(int in_themeId) {
            this.thumbnailSrcThemeId = in_themeId;
        }

        public String getThumbnailSrcClip() {
            return thumbnailSrcClip;
        }

        public void setThumbnailSrcClip(String in_thumbnailSrcClip) {
            this.thumbnailSrcClip = in_thumbnailSrcClip;
        }

        public int getThemeId() {
            return themeId;
        }

        public void setThemeId(int in_themeId) {
            this.themeId = in_themeId;
        }

        public double getVideoSoundBalance() {
            return videoSoundBalance;
        }

        public void setVideoSoundBalance(double in_videoSoundBalance) {
            this.videoSoundBalance = in_videoSoundBalance;
        }

        public int getVideoCount() {
            return mVideoClipList.size();
        }

        /**
         * Indexed accessors delegate to ArrayList.get, which throws IndexOutOfBoundsException for
         * an index outside 0 to size minus 1.
         */
        public int getVideoClipId(int index) {
            return mVideoClipList.get(index).getId();
        }
        public void setVideoClipId(int index, int in_id) {
            mVideoClipList.get(index).setId(in_id);
        }

        public String getVideoClipPath(int index) {
            return mVideoClipList.get(index).getPath();
        }
        public void setVideoClipPath(int index, String in_path) {
            mVideoClipList.get(index).setPath(in_path);
        }

        public long getVideoClipPosition(int index) {
            return mVideoClipList.get(index).getPosition();
        }

        public void setVideoClipPosition(int index, long in_position) {
            mVideoClipList.get(index).setPosition(in_position);
        }

        public long getVideoClipOffset(int index) {
            return mVideoClipList.get(index).getOffset();
        }

        public void setVideoClipOffset(int index, long in_offset) {
            mVideoClipList.get(index).setOffset(in_offset);
        }

        public long getVideoClipDuration(int index) {
            return mVideoClipList.get(index).getDuration();
        }

        public void setVideoClipDuration(int index, long in_duration) {
            mVideoClipList.get(index).setDuration(in_duration);
        }

        public int getVideoClipEnterTransType(int index) {
            return mVideoClipList.get(index).getEnterTransType();
        }

        public void setVideoClipEnterTransType(int index, int in_enter_trans_type) {
            mVideoClipList.get(index).setEnterTransType(in_enter_trans_type);
        }

        public int getVideoClipLeaveTransType(int index) {
            return mVideoClipList.get(index).getLeaveTransType();
        }

        public int getVideoClipSourceMediaType(int index) {
            return mVideoClipList.get(index).getSourceMediaType();
        }

        public void setVideoClipLeaveTransType(int index, int leave_trans_type) {
            mVideoClipList.get(index).setLeaveTransType(leave_trans_type);
        }

        public void setVideoClipSourceMediaType(int index, int source_media_type) {
            mVideoClipList.get(index).setSourceMediaType(source_media_type);
        }

        /**
         * Audio clips have getters only; audio changes go through updateAudioClip and
         * removeAudioClip.
         */
        public int getAudioCount() {
            return mAudioClipList.size();
        }

        public int getAudioClipId(int index) {
            return mAudioClipList.get(index).getId();
        }

        public String getAudioClipPath(int index) {
            return mAudioClipList.get(index).getPath();
        }

        public long getAudioClipPosition(int index) {
            return mAudioClipList.get(index).getPosition();
        }

        public long getAudioClipOffset(int index) {
            return mAudioClipList.get(index).getOffset();
        }

        public long getAudioClipDuration(int index) {
            return mAudioClipList.get(index).getDuration();
        }
    }

    /**
     * Mutable record for one clip on either track; ProjectElement keeps these in lists and
     * ProjectList hands their fields to the XML editor one at a time.
     */
    public static class ClipElement {
        private int id;
        private String path;
        private long position;
        private long offset;
        private long duration;

        /* Transition type. Valid for video only. */
        private int enter_trans_type;
        private int leave_trans_type;

        /* Source media type. Valid for video only. */
        private int source_media_type;

        /**
         * Stores every argument as given, with no validation or copying.
         */
        public ClipElement(
                int in_id, String in_path,
                long in_position, long in_offset, long in_duration,
                int in_enter_trans_type, int in_leave_trans_type, int in_source_media_type) {
        	this.id = in_id;
        	this.path = in_path;
            this.position = in_position;
            this.offset = in_offset;
            this.duration = in_duration;
            this.enter_trans_type = in_enter_trans_type;
            this.leave_trans_type = in_leave_trans_type;
            this.source_media_type = in_source_media_type;
        }

        public int getId() { return this.id; }
        public void setId(int in_id) { this.id = in_id; }

        public String getPath() { return this.path; }
        public void setPath(String in_path) { this.path = in_path; }

        public long getPosition() { return this.position; }
        public void setPosition(long in_position) { this.position = in_position; }

        public long getOffset() { return this.offset; }
        public void setOffset(long in_offset) { this.offset = in_offset; }

        public long getDuration() { return this.duration; }
        public void setDuration(long in_duration) { this.duration = in_duration; }

        public int getEnterTransType() { return this.enter_trans_type; }
        public void setEnterTransType(int in_enter_trans_type) { this.enter_trans_type = in_enter_trans_type; }

        public int getLeaveTransType() { return this.leave_trans_type; }
        public void setLeaveTransType(int in_leave_trans_type) { this.leave_trans_type = in_leave_trans_type; }

        public int getSourceMediaType() { return this.source_media_type; }
        public void setSourceMediaType(int in_source_media_type) { this.source_media_type = in_source_media_type; }
    }
}
