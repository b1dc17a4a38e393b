/*
 * Holds RSSI add and drop thresholds for the 2.4 GHz and 5 GHz bands, plus a profile name and an
 * operator name, all filled through setters (ProfileParser does this while reading XML). Callers
 * read the thresholds either field by field or through getLowRSSI and getHighRSSI. Those two
 * methods pick the add or drop value for a WlanStaInfo.FreqBand and return 0 for any other band.
 */
package com.qualcomm.qti.cne.rssioffload;

import com.qualcomm.qti.cne.relay.WlanStaInfo;

public class Profile {
    private int add_2_4;
    private int add_5;
    private int drop_2_4;
    private int drop_5;
    private String profileName;
    private String operatorName;

    /**
     * read accessor for the profile name.
     */
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    /**
     * Returns the add RSSI threshold for the given band, or 0 for an unknown band.
     */
    public int getLowRSSI(WlanStaInfo.FreqBand freq) {
        if (freq == WlanStaInfo.FreqBand._2GHz) {
            return add_2_4;
        } else if (freq == WlanStaInfo.FreqBand._5GHz) {
            return add_5;
        } else {
            // Any band other than the two compared above yields 0 rather than an exception; a null
            // band lands here too.
            return 0;
        }
    }

    /**
     * Returns the drop RSSI threshold for the given band, or 0 for an unknown band.
     */
    public int getHighRSSI(WlanStaInfo.FreqBand freq) {
        if (freq == WlanStaInfo.FreqBand._2GHz) {
            return drop_2_4;
        } else if (freq == WlanStaInfo.FreqBand._5GHz) {
            return drop_5;
        } else {
            return 0;
        }
    }
    public void setAdd_2_4(int add_2_4) {
        this.add_2_4 = add_2_4;
    }
    public int getAdd_2_4(){
        return add_2_4;
    }
    public void setDrop_2_4(int drop_2_4) {
        this.drop_2_4 = drop_2_4;
    }
    public int getDrop_2_4(){
        return drop_2_4;
    }
    public void setAdd_5(int add_5) {
        this.add_5 = add_5;
    }
    public int getAdd_5(){
        return add_5;
    }
    public void setDrop_5(int drop_5) {
        this.drop_5 = drop_5;
    }
    public int getDrop_5(){
        return drop_5;
    }

    @Override
    public String toString() {
        // Lists the name and all four thresholds; operatorName is not included.
        return "Profile [profileName=" + profileName + ", add_2_4=" + add_2_4
                + ", drop_2_4=" + drop_2_4 + ", add_5=" + add_5 + ", drop_5="
                + drop_5 + "]";
    }

    /**
     * This enum is separate from WlanStaInfo.FreqBand. getLowRSSI and getHighRSSI compare against
     * WlanStaInfo's constants, not these.
     */
    public enum FreqBand {
        _2GHz,
        _5GHz
    }
}
