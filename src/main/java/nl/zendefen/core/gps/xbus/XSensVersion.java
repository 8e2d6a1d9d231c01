/*
 * Immutable five-part version number that can be built from separate ints, a five-element int
 * array or five decimal strings. It prints as the parts joined by dots, for example 1.2.3.4.5.
 */
package nl.zendefen.core.gps.xbus;

/**
 * Holds XSens version information.
 * Immutable.
 */
public class XSensVersion
{
    public final int major;
    public final int minor;
    public final int revision;
    public final int build_number;
    public final int scm_reference;

    public XSensVersion(int new_major, int new_minor, int new_rev, int new_build_nr, int new_scmref)
    {
        major = new_major;
        minor = new_minor;
        revision = new_rev;
        build_number = new_build_nr;
        scm_reference = new_scmref;
    }

    public XSensVersion(int[] vals)
    {
        if (vals == null || vals.length != 5)
            throw new IllegalArgumentException("Version fields array must consist of five elements!");

        major = vals[0];
        minor = vals[1];
        revision = vals[2];
        build_number = vals[3];
        scm_reference = vals[4];
    }

    public static XSensVersion fromStrings(String[] strvals)
    {
        if (strvals == null || strvals.length != 5)
            throw new IllegalArgumentException("Version fields array must consist of five elements!");

        int[] vals = new int[5];
        for (int i = 0; i < 5; ++i)
            vals[i] = Integer.parseInt(strvals[i]);

        return new XSensVersion(vals);
    }

    @Override
    public String toString()
    {
        return major + "." + minor + "." + revision + "." + build_number + "." + scm_reference;
    }
}
