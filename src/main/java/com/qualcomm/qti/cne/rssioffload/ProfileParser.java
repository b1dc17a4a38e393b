/*
 * Reads an XML file of profile elements into a map of Profile objects keyed by each element's id
 * attribute. parseFile stores the path in static state, and validateAndBuildProfiles opens the
 * file and hands the stream to parseXML. parseXML walks pull-parser events: it creates a Profile
 * at each profile start tag and fills its thresholds from comma-separated text at RSSIAddThreshold
 * and RSSIDropThreshold end tags. It appends that Profile to the static list at the profile end
 * tag, and parseFile then copies the list into a HashMap. Both static fields are shared by every
 * call with no synchronization, and any I/O, XML or threshold-format error surfaces as a
 * RuntimeException.
 */
package com.qualcomm.qti.cne.rssioffload;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProfileParser {
    private static final String LOGTAG = "QCNEJ/ProfileParser";
    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    /**
     * Created only at a profiles start tag, so that tag must come before any profile end tag tries
     * to add to the list.
     */
    private static ArrayList<Profile> mProfiles;
    private static String mFileName;

    /**
     * A later profile with a repeated id replaces the earlier one, because HashMap.put overwrites
     * the key. With ids A, B, A the map holds two entries and the second A wins. A profile with no
     * id attribute is stored under a null key.
     */
    public static Map<String, Profile> parseFile(String fileName) {
        mFileName = fileName;
        Map<String, Profile> profileMap = new HashMap<String, Profile>();

        validateAndBuildProfiles();

        for (Iterator<Profile> it = mProfiles.iterator(); it.hasNext();) {
            Profile currProfile = it.next();
            profileMap.put(currProfile.getProfileName(), currProfile);
        }

        return profileMap;
    }

    private static void validateAndBuildProfiles() {
        // read the XML file - attempt to construct the Profile objects
        InputStream is = null;
        // Open and read failures, like parse errors from parseXML, escape as RuntimeException.
        try {
            is = new FileInputStream(mFileName);
            parseXML(is);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RuntimeException("IOException");
        } finally {
            // close the stream
            if (is != null) {
                try {
                    // Closing in finally releases the stream whether parsing returns or throws; a
                    // failure to close is only printed and does not mask the parse outcome.
                    is.close();
                } catch (IOException ioe1) {
                    ioe1.printStackTrace();
                }
            }
        }
    }

    private static void parseXML(InputStream is) {
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            // A null encoding lets the pull parser detect the encoding from the stream itself.
            parser.setInput(is, null);

            int eventType = parser.getEventType();
            // Set at each profile start tag; threshold end tags rely on it already being set.
            Profile currentProfile = null;
            // Holds the most recent TEXT event and is never cleared, so a threshold end tag parses
            // whatever text came last; the numbers must be the element's only content.
            String text = "";
            while (eventType != XmlPullParser.END_DOCUMENT){
                String tagname = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        if (tagname.equalsIgnoreCase("profile")) {
                            //create a new profile
                            currentProfile = new Profile();
                            String profileID = parser.getAttributeValue(null, "id");
                            if (DBG) {
                                Log.d(LOGTAG, "Found a new profile with ID = " + profileID);
                            }
                            currentProfile.setProfileName(profileID);
                        } else if (tagname.equalsIgnoreCase("profiles")) {
                            mProfiles = new ArrayList<>();
                            if (DBG) Log.d(LOGTAG, "Found profiles");
                        } else {
                            if (DBG) Log.d(LOGTAG, "start tag: " + tagname + " not processed");
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // The profile is appended as is, so any threshold tag it lacked leaves
                        // that pair at the int default of 0.
                        if (tagname.equalsIgnoreCase("profile")) {
                            // add the profile to the list
                            mProfiles.add(currentProfile);
                            if (DBG) Log.d(LOGTAG, "added a new profile");
                        } else if (tagname.equalsIgnoreCase("RSSIAddThreshold")) {
                            if (DBG) Log.d(LOGTAG, "Found add: " + text);
                            // set add threshold values
                            String[] addThresholds = text.split(",");
                            if (addThresholds != null && addThresholds.length == 2) {
                                currentProfile.setAdd_2_4(Integer.parseInt(addThresholds[0].trim()));
                                currentProfile.setAdd_5(Integer.parseInt(addThresholds[1].trim()));
                            } else {
                                String errorStr = "Add thresholds not specified correctly. Cannot " +
                                        "proceed further!";
                                Log.d(LOGTAG, errorStr);
                                throw new RuntimeException(errorStr);
                            }
                        } else if (tagname.equalsIgnoreCase("RSSIDropThreshold")) {
                            if (DBG) Log.d(LOGTAG, "Found drop: " + text);

                            // set the drop thresholds
                            String[] dropThresholds = text.split(",");

                            // Same two-value format and failure handling as the add thresholds:
                            // the first number is for 2.4 GHz, the second for 5 GHz.
                            if (dropThresholds != null && dropThresholds.length == 2) {
                                currentProfile.setDrop_2_4(Integer.parseInt(dropThresholds[0].trim()));
                                currentProfile.setDrop_5(Integer.parseInt(dropThresholds[1].trim()));
                            } else {
                                String errorStr = "Drop thresholds not specified correctly. " +
                                        "Cannot proceed further!";
                                Log.d(LOGTAG, errorStr);
                                throw new RuntimeException(errorStr);
                            }
                        } else if (tagname.equalsIgnoreCase("profiles")) {
                            if (DBG) Log.d(LOGTAG, "End tag of profiles");
                        } else {
                            if (DBG) Log.d(LOGTAG, "Encountered unknown tag - " + tagname);
                        }
                        break;
                    default:
                        if (DBG) Log.d(LOGTAG, "Tag - " + tagname + " not processed");
                        break;
                }
                // Advancing happens after handling, so getName and getText above always refer to
                // the current event.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(LOGTAG, "XmlPullParserException");
            e.printStackTrace();
            // The stack trace is printed, and the thrown exception carries only a fixed message,
            // not the original exception.
            throw new RuntimeException("XmlPullParserException");
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException");
            e.printStackTrace();
            throw new RuntimeException("IOException");
        }

        // Reached only after the whole document parsed without error.
        if (DBG) printProfiles();
    }

    private static void printProfiles() {
        if (DBG) {
            Iterator<Profile> it = mProfiles.iterator();
            Log.d(LOGTAG, "found " + mProfiles.size() + " profiles");
            while (it.hasNext()) {
                Profile currProfile = it.next();
                Log.d(LOGTAG, "Profile: " + currProfile);
            }
        }
    }
}
