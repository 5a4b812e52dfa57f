package valmeMex.valmeMex.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress of caching the files of one app template: how many of its URLs have been handled.
 */
public class CachingProgressInfo {
    private final String templateName;
    private final int doneCount;
    private final int totalCount;

    public CachingProgressInfo(String templateName, int doneCount, int totalCount) {
        this.templateName = templateName;
        this.doneCount = doneCount;
        this.totalCount = totalCount;
    }

    /**
     * @return a JSON object text such as {"templateName":"Inventory","done":1,"total":2}
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            // A null name is written as JSON null, since put with a plain null would remove the
            // key; the key therefore always appears.
            json.put("templateName", templateName == null ? JSONObject.NULL : templateName);
            // The counts go out as JSON numbers, so the page can compute a fraction, e.g. done 1
            // of total 2 is 0.5.
            json.put("done", doneCount);
            json.put("total", totalCount);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, which ints never are
        }
        return json.toString();
    }
}
