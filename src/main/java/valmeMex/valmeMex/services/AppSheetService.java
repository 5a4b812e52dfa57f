package valmeMex.valmeMex.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import valmeMex.valmeMex.data.AppSheetShortcutInfo;

/**
 * Calls of a zone's host, built by Services.
 */
public interface AppSheetService {

    /**
     * The name and icon a home-screen shortcut of the app shows.
     */
    @GET("api/shortcutinfo/{appGuid}")
    Call<AppSheetShortcutInfo> getShortcutInfo(@Path("appGuid") String appGuid);
}
