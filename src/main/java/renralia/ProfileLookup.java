/*
 * Fetches option lists for profile forms, education and job, from the dictionaries base path using
 * blocking GETs, and returns their labels as string arrays. fetchOptions builds and sends the
 * request, and parseOptions pulls label strings out of result.items.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ProfileLookup {
    private Session session;
    private String basePath;

    public ProfileLookup(Session context) {
        this.session = context;
        this.basePath = context.userSettings.getDictionaries();
    }

    /**
     * Returns null rather than an empty array when the request fails or yields no labels.
     */
    public final String[] getEducation() {
        Vector v = fetchOptions("education");
        if (v != null && v.size() > 0) {
            String[] s = new String[v.size()];
            for (int i=0; i < v.size(); i++) {
                s[i] = (String) v.elementAt(i);
            }
            return s;
        }
        return null;
    }

    /**
     * Applies the same conversion as getEducation, to the job list.
     */
    public final String[] getJobs() {
        Vector v = fetchOptions("job");
        if (v != null && v.size() > 0) {
            String[] s = new String[v.size()];
            for (int i=0; i < v.size(); i++) {
                s[i] = (String) v.elementAt(i);
            }
            return s;
        }
        return null;
    }

    private Vector fetchOptions(String key) {
        RequestDispatcher rd = this.session.getRequestDispatcher();
        // For key "job" the URL is basePath + "/lang,pl/id,job". The call blocks the calling
        // thread until httpClient.fetch returns.
        HttpRequestBase r = rd.buildRequest(this.basePath + "/lang,pl/id,"
                + key, true, false);
        this.session.httpClient.fetch(r);
        // A non-200 reply gives null; a 200 reply always gives a vector, possibly an empty one.
        if (r.getResponseCode() == 200) {
            return parseOptions(RequestDispatcher.decodedStream(r));
        } else {
            return null;
        }
    }

    private Vector parseOptions(InputStream stream) {
        Vector out = new Vector(10, 5);
        InputStreamReader streamReader = RequestDispatcher.utf8Reader(stream);
        JsonReader reader = new JsonReader(streamReader);
        // A broken reply stops parsing but keeps the labels read before the break.
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("result")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equalsIgnoreCase("items")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // Items without a label are skipped.
                                String label = parseLabel(reader);
                                if (label != null) {
                                    out.addElement(label);
                                }
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (RuntimeException ioe) {
            // XXX handle exception
        }
        return out;
    }

    /**
     * Matches the key label in any letter case; a later label key in the same item overwrites an
     * earlier one.
     */
    private static String parseLabel(JsonReader reader) {
        String label = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equalsIgnoreCase("label")) {
                label = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return label;
    }
}
