/*
 * Parses a theme XML into a DOM once, at construction, and answers each query by scanning elements
 * by tag name on every call. Scene elements typed Intro, Trans or Outro give timings in seconds
 * that the getters turn into microseconds. Font elements, the Material named Title, and the Theme
 * and BackgroundMusic elements supply text and size attributes, and Thumbnail elements become
 * string arrays. If parsing fails, mDocument stays null and every getter returns 0, an empty
 * string or an empty list. getTransCount must run before getTransDuration or getTransClipInTime,
 * which check nID against its cached count.
 */
package com.torletro.utility;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ThemeLoader {
	private static final String TAG = "ThemeLoader";
	/**
	 * Relative paths of the three built-in theme files; this class does not read them itself.
	 */
	public static String[] defaultThemePath = { "Travel/Theme.xml", "Memory/Theme.xml", "SlideShow/Theme.xml" };
	
	/**
	 * Element and attribute names looked up in the theme XML; lookups match them case-sensitively.
	 */
	private static final String sMaterial = "Material";
	private static final String sType = "Type";
	private static final String sThumbnailBitmap = "Thumbnail";
	private static final String sSrc = "Src";
	private static final String sSize = "Size";
	private static final String sName = "Name";

	private static final String sTheme = "Theme";
	private static final String sAlign = "Align";
	private static final String sColor = "Color";
	private static final String sColorWidth = "ColorWidth";
	private static final String sColorHeight = "ColorHeight";
	private static final String sTextRegionWidth = "TextRegionWidth";
	private static final String sTextRegionHeight = "TextRegionHeight";
	private static final String sFont = "Font";
	private static final String sDuration = "Duration";
	private static final String sClipIn = "ClipIn";
	private static final String sClipOut = "ClipOut";
	private static final String sScene = "Scene";
	private static final String sTitle = "Title";
	private static final String sIntro = "Intro";
	private static final String sTrans = "Trans";
	private static final String sOutro = "Outro";
	private static final String sBackgroundMusic = "BackgroundMusic";

	private Document mDocument = null;
	/**
	 * Cached number of Trans scenes; -1 means getTransCount has not counted them yet.
	 */
	private int mTransCount = -1;

	/**
	 * Parse errors are only logged, so the object is still built and its getters fall back to
	 * their defaults.
	 */
	public ThemeLoader(InputStream themeInputStream) {
		loadTheme(themeInputStream);
		if (mDocument == null) {
			Log.e(TAG, "ThemeLoader initializes but failed");
		}
	}
	
	public ThemeLoader(String themeXMLPath) {
		loadTheme(themeXMLPath);
		if (mDocument == null) {
			Log.e(TAG, "ThemeLoader initializes but failed");
		}
	}
	
	/**
	 * DocumentBuilder.parse(String) treats its argument as a URI, so the path must form a valid
	 * one; any failure leaves mDocument null.
	 */
	private void loadTheme(String themeXMLPath) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			mDocument = documentBuilder.parse(themeXMLPath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	private void loadTheme(InputStream themeInputStream) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			mDocument = documentBuilder.parse(themeInputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns the Duration of the first Scene whose Type is Intro, converted from seconds to
	 * microseconds, so Duration 2.5 gives 2500000; it returns 0 when no such scene exists. Every
	 * Scene scanned before the match must carry a Type attribute, because a missing one makes
	 * getNamedItem return null and the lookup throw.
	 */
	public long getIntroDuration() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sIntro) == 0) {
					 float fDuration = Float.valueOf(curr.getAttributes().getNamedItem(sDuration).getNodeValue());
					 return (long)(fDuration * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}

	/**
	 * Same scan as getIntroDuration but reads ClipIn, so 1.25 seconds becomes 1250000
	 * microseconds.
	 */
	public long getIntroClipInTime() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sIntro) == 0) {
					 float fClipInTime = Float.valueOf(curr.getAttributes().getNamedItem(sClipIn).getNodeValue());
					 return (long)(fClipInTime * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}
	
	/**
	 * Uses the first Outro scene and skips Intro and Trans scenes.
	 */
	public long getOutroDuration() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sOutro) == 0) {
					 float fDuration = Float.valueOf(curr.getAttributes().getNamedItem(sDuration).getNodeValue());
					 return (long)(fDuration * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}
	
	/**
	 * Reads ClipOut of the first Outro scene; that scene must carry the attribute or the lookup
	 * throws.
	 */
	public long getOutroClipOutTime() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sOutro) == 0) {
					 float fClipOutTime = Float.valueOf(curr.getAttributes().getNamedItem(sClipOut).getNodeValue());
					 return (long)(fClipOutTime * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}

	/**
	 * Matches a Trans scene whose Name parses as the integer nID; a non-numeric Name throws
	 * NumberFormatException. The nID <= mTransCount guard keeps the result at 0 until
	 * getTransCount has cached the count; with 3 transitions cached, nID 4 returns 0 without
	 * scanning.
	 */
	public long getTransDuration(int nID) {
		if (mDocument != null && nID <= mTransCount) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sTrans) == 0 &&
					Integer.valueOf(curr.getAttributes().getNamedItem(sName).getNodeValue()) == nID) {
					 float fDuration = Float.valueOf(curr.getAttributes().getNamedItem(sDuration).getNodeValue());
					 return (long)(fDuration * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}
	
	/**
	 * Same guard and match as getTransDuration, reading ClipIn instead.
	 */
	public long getTransClipInTime(int nID) {
		if (mDocument != null && nID <= mTransCount) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sTrans) == 0 &&
						Integer.valueOf(curr.getAttributes().getNamedItem(sName).getNodeValue()) == nID) {
					 float fClipInTime = Float.valueOf(curr.getAttributes().getNamedItem(sClipIn).getNodeValue());
					 return (long)(fClipInTime * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}

	/**
	 * Scans without the mTransCount guard, so it finds a matching scene even before getTransCount
	 * has run.
	 */
	public long getTransClipOutTime(int nID) {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sTrans) == 0 &&
					Integer.valueOf(curr.getAttributes().getNamedItem(sName).getNodeValue()) == nID) {
					 float fClipOutTime = Float.valueOf(curr.getAttributes().getNamedItem(sClipOut).getNodeValue());
					 return (long)(fClipOutTime * 1E06);	// from second to micro second
				}
			}
		}
		return 0;
	}
	
	/**
	 * Counts Trans scenes once and caches the result, so later calls return the cache without
	 * scanning. Without a document it returns 0 and leaves the cache at -1.
	 */
	public int getTransCount() {
		if (mDocument != null) {
			
			if (mTransCount >= 0) return mTransCount;
			mTransCount = 0;
			
			NodeList NL = mDocument.getElementsByTagName(sScene);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sType).getNodeValue().compareTo(sTrans) == 0) {
					mTransCount++;
				}
			}
			return mTransCount;
		}
		return 0;
	}
	
	/**
	 * The font getters all read the first Font element. They return an empty string, or 0 for the
	 * size, when there is none, and throw when that element lacks the attribute asked for.
	 */
	public String getFontSrc() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sFont);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sSrc).getNodeValue();
				 if (r_string != null) {
					 return r_string;
				 }
			}
		}
		return "";
	}
	
	public String getFontAlign() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sFont);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sAlign).getNodeValue();
				 if (r_string != null) {
					 return r_string;
				 }
			}
		}
		return "";
	}	
	
	public String getFontColor() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sFont);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sColor).getNodeValue();
				 if (r_string != null) {
					 return r_string;
				 }
			}
		}
		return "";
	}

	/**
	 * Parses Size as an int; a non-numeric value throws NumberFormatException.
	 */
	public int getFontSize() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sFont);
			
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sSize).getNodeValue();
				 if (r_string != null) {
					 return Integer.valueOf(r_string);
				 }
			}
		}
		return 0;
	}	
	
	/**
	 * Finds the Material named Title and parses its ColorWidth as an int. The other title-image
	 * getters differ only in the attribute they read.
	 */
	public int getTitleImageWidth() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sMaterial);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sName).getNodeValue().compareTo(sTitle) == 0) {
					return Integer.valueOf(curr.getAttributes().getNamedItem(sColorWidth).getNodeValue());
				}
			}
		}
		return 0;
	}
	
	public int getTitleImageHeight() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sMaterial);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sName).getNodeValue().compareTo(sTitle) == 0) {
					return Integer.valueOf(curr.getAttributes().getNamedItem(sColorHeight).getNodeValue());
				}
			}
		}
		return 0;
	}
	
	public int getTitleImageTextRegionWidth() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sMaterial);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sName).getNodeValue().compareTo(sTitle) == 0) {
					return Integer.valueOf(curr.getAttributes().getNamedItem(sTextRegionWidth).getNodeValue());
				}
			}
		}
		return 0;
	}
	
	public int getTitleImageTextRegionHeight() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sMaterial);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				if (curr.getAttributes().getNamedItem(sName).getNodeValue().compareTo(sTitle) == 0) {
					return Integer.valueOf(curr.getAttributes().getNamedItem(sTextRegionHeight).getNodeValue());
				}
			}
		}
		return 0;
	}
	
	/**
	 * Name attribute of the first Theme element, or an empty string when there is none.
	 */
	public String getThemeName() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sTheme);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sName).getNodeValue();
				 if (r_string != null) {
					 return r_string;
				 }
			}
		}
		return "";
	}

	/**
	 * Src of the first BackgroundMusic element; getBackgroundMusicName reads Name from the same
	 * element.
	 */
	public String getBackgroundMusic() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sBackgroundMusic);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sSrc).getNodeValue();
				 if (r_string != null) {
					 return r_string;
				 }
			}
		}
		return "";
	}
	
	public String getBackgroundMusicName() {
		if (mDocument != null) {
			NodeList NL = mDocument.getElementsByTagName(sBackgroundMusic);
			for (int i = 0; i < NL.getLength(); i++) {
				Node curr = NL.item(i);
				 String r_string = curr.getAttributes().getNamedItem(sName).getNodeValue();
				 if (r_string != null) {
					 return r_string;
				 }
			}
		}
		return "";
	}
	
	@Override
	protected void finalize() {
	}

	/**
	 * Builds one array per Thumbnail element, in document order, holding Type, Asset, Src,
	 * Position and Size in that fixed order. Unlike the other getters, it fills missing attributes
	 * with defaults instead of throwing: Asset becomes False and the rest become empty strings.
	 * Without a document the list is empty.
	 */
	public ArrayList<String[]> getThumbnailBitmap() {
		ArrayList<String[]> res = new ArrayList<String[]>();
		if (mDocument == null) {
			return res;
		}
		NodeList NL = mDocument.getElementsByTagName(sThumbnailBitmap);
		for (int i = 0; i < NL.getLength(); i++) {
			Node curr = NL.item(i);
			String valType, valAsset, valSrc, valPosition, valSize;
			Node nodeType;
			Node nodeAsset;
			Node nodeSrc;
			Node nodePosition;
			Node nodeSize;
			nodeType = curr.getAttributes().getNamedItem(sType);
			if (nodeType != null) {
				valType = nodeType.getNodeValue();
			} else {
				valType = "";
			}
			nodeAsset = curr.getAttributes().getNamedItem("Asset");
			if (nodeAsset != null) {
				valAsset = nodeAsset.getNodeValue();
			} else {
				valAsset = "False";
			}
			nodeSrc = curr.getAttributes().getNamedItem(sSrc);
			if (nodeSrc != null) {
				valSrc = nodeSrc.getNodeValue();
			} else {
				valSrc = "";
			}
			nodePosition = curr.getAttributes().getNamedItem("Position");
			if (nodePosition != null) {
				valPosition = nodePosition.getNodeValue();
			} else {
				valPosition = "";
			}
			nodeSize = curr.getAttributes().getNamedItem(sSize);
			if (nodeSize != null) {
				valSize = nodeSize.getNodeValue();
			} else {
				valSize = "";
			}
			String[] curNode = { valType, valAsset, valSrc, valPosition, valSize };
			res.add(curNode);
		}
	
		return res;
	}
}
