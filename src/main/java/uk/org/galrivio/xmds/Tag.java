package uk.org.galrivio.xmds;

/**
 * A display tag as set in the CMS: a name and an optional value. Stored as JSON under the
 * "tags" preference.
 */
public class Tag
{
    public String tag;
    public String value;

    public Tag() {
    }

    public Tag(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }
}
