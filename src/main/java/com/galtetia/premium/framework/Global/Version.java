package com.galtetia.premium.framework.Global;

/**
 * A dotted version such as "5.14" or "4.501", compared part by part as numbers: "5.14" is above
 * "4.501" and "5.2" is below "5.14". Missing parts count as 0, so "5" equals "5.0".
 */
public class Version implements Comparable<Version> {

    private final String mVersion;

    public Version(String version) {
        if (version == null || !version.trim().matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        mVersion = version.trim();
    }

    @Override
    public int compareTo(Version other) {
        if (other == null) {
            return 1;
        }
        String[] these = mVersion.split("\\.");
        String[] those = other.mVersion.split("\\.");
        int length = Math.max(these.length, those.length);
        for (int i = 0; i < length; i++) {
            long thisPart = i < these.length ? Long.parseLong(these[i]) : 0;
            long thatPart = i < those.length ? Long.parseLong(those[i]) : 0;
            if (thisPart != thatPart) {
                return thisPart < thatPart ? -1 : 1;
            }
        }
        return 0;
    }
}
