/*
 * Keeps one Retrofit-backed AppSheetService per DrzZone, built lazily on first request and reused
 * afterwards. Each zone's service uses the zone's host as its base URL, decodes JSON bodies with
 * Gson and gets its own OkHttp client.
 */
package valmeMex.valmeMex.services;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import valmeMex.valmeMex.generic.DrzZone;
import valmeMex.valmeMex.helpers.Logger;

public class Services
{
    /**
     * Guards SERVICES, since a HashMap is not safe for concurrent access.
     */
    private final static Object lock = new Object();

    private static final Map<DrzZone, AppSheetService> SERVICES = new HashMap<>();

    private Services()
    {
    }

    /**
     * Read and connect timeouts are both 30 seconds; a new client is built for each zone, so zones
     * share no connection pool.
     */
    private static OkHttpClient createClient()
    {
        return new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static AppSheetService getService(DrzZone drzZone)
    {
        synchronized (lock)
        {
            // The lookup and the insertion happen under the same lock, so two threads asking for
            // the same new zone still build only one service.
            if (SERVICES.containsKey(drzZone))
            {
                return SERVICES.get(drzZone);
            } else
            {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(drzZone.getHost())
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(createClient())
                        .build();


                AppSheetService service = retrofit.create(AppSheetService.class);
                SERVICES.put(drzZone, service);
                Logger.logDebug("Created new service for DRZ: " + drzZone);
                return service;
            }
        }
    }
}
