package valmeMex.valmeMex.generic;

/**
 * Answer to WebViewActivity.explicitlyRequestPermission.
 */
public interface PermissionResultCallback {
    /**
     * @param rawResults the grant result of each requested permission, in the order requested
     * @param result Success when every permission was granted, Failure otherwise
     */
    void onPermissionResult(int[] rawResults, Status result);
}
