package valmeMex.valmeMex.data;

/**
 * What the server returns for a shortcut (read with gson; the field names are the JSON keys).
 */
public class AppSheetShortcutInfo {
    /**
     * Either field is null when the server's JSON leaves its key out.
     */
    public String IconUrl;
    public String HomescreenAppName;
}
