/*
 * Runs background location tracking for one agent. On start it checks demo mode, the agent id, the
 * stored and runtime location permissions and the tracking preference, and stops itself if any
 * check fails. Otherwise it registers itself as listener on every location provider. Each fix that
 * passes the accuracy limit, a one-second spacing per provider and the day's stop hour is written
 * as a row to the track table through the shared database helper, while lifecycle events and
 * provider switches go to track_log. The static instance reference keeps a second instance from
 * registering listeners, and onDestroy clears it and unregisters.
 */
package com.dalriria.agent.Track;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.dalriria.agent.Activity.mainActivity;
import com.dalriria.agent.Common;
import com.dalriria.agent.R;
import com.dalriria.agent.gpsHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public final class TrackService extends Service implements LocationListener {

    /**
     * Set in onStartCommand once the duplicate check is passed and cleared in onDestroy; any
     * non-null value makes isServiceAlreadyStarted report true.
     */
    private static TrackService mInstance = null;

    /**
     * Assigned only in onStartCommand after the permission checks, so it stays null if the service
     * stops earlier, which onDestroy tests before unregistering.
     */
    LocationManager locationManager;

    /**
     * Shared by onLocationChanged and both provider callbacks, each clearing it first so columns
     * meant for the other table do not end up in an insert; add_track_log builds its own instead.
     */
    private ContentValues contvalues = new ContentValues();
    /**
     * Starts true and is reloaded from preferences in onCreate and onStartCommand; while true the
     * provider callbacks write nothing.
     */
    private boolean demomode = true;

    private String agent_id = "";

    /**
     * Hour of day from which fixes are dropped: 20 keeps fixes up to 19:59, 0 drops the whole day,
     * 25 drops none.
     */
    private int stop_hour;

    /**
     * Day of year that stop_hour was computed for; -1 matches no real day, so a fix arriving
     * before any computation would trigger one.
     */
    private int stop_day = -1;

    /**
     * Boolean preference key that onStartCommand requires to be true, with false as default,
     * before it checks the runtime permissions.
     */
    public static String PREFERENCE_GPS_PERMISSION="gps_permission";

    public TrackService() {

    }

    /**
     * Keyed by provider name; holds the location time in milliseconds of the last fix that passed
     * the accuracy and spacing checks, stored even when the stop-hour check then drops that fix.
     */
    public final  HashMap<String, Long> lastTime = new HashMap<String, Long>();    //для ограничения времени записи в БД

    /**
     * When the tracking preference is on, moves the service to the foreground with an ongoing
     * notification, id 4, that opens mainActivity; the create event is logged either way.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        demomode=sp.getBoolean(getString(R.string.prefs_demomode), true);
        agent_id=sp.getString(getString(R.string.prefs_agent_id),"");

        if (sp.getBoolean(getString(R.string.prefs_tracking),false)) {
                // Stays null below API 26, where NotificationCompat does not use a channel; from
                // API 26 the package name is the channel id and the channel gets no importance and
                // no vibration.
                String NOTIFICATION_CHANNEL_ID = null;
                if (Build.VERSION.SDK_INT >= 26) {
                    NOTIFICATION_CHANNEL_ID = getPackageName();

                    NotificationChannel  notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);

                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationChannel.enableVibration(false);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

                Notification notification = notificationBuilder
                        .setSmallIcon(R.drawable.ico24)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.dalriria72))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("TrackService") //текст уведомления
                        .setOngoing(true) //уведомление активно
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setContentIntent(PendingIntent.getActivity(
                                getApplicationContext(), 0, new Intent(this, mainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .build();

                // без разрешения на геолокацию Android 14 не дает службу типа location, причину пишет onStartCommand
                try {startForeground(4, notification);} catch (SecurityException e) {}
            }
            add_track_log("track create");
    }

    /**
     * Unregisters only if a location manager was obtained, and on API 23+ only while a location
     * permission is still granted; clearing mInstance lets a later start pass the duplicate check.
     */
    @Override
    public void onDestroy() {
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT>22) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        ||  ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(this);
                }
            } else  {
                locationManager.removeUpdates(this);
                }
    }

        mInstance = null;
        add_track_log("track stop");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start while another instance is set is logged and ended with stopSelf(startId), and the
        // listeners are not registered again. A repeated start of this instance sets them up again.
        if (isServiceAlreadyStarted()==true && mInstance!=this) {
            add_track_log("already started track"+String.valueOf(startId));
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Claimed before the remaining checks, so a start that stops itself below still holds the
        // slot until onDestroy clears it.
        mInstance = this;

        // Re-read on each start so a restart picks up the current demo mode and agent id.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        demomode=sp.getBoolean(getString(R.string.prefs_demomode), true);
        agent_id=sp.getString(getString(R.string.prefs_agent_id),"");

        // Demo mode or a missing agent id stops the service without any log entry.
        if (demomode==true || agent_id==null || agent_id.length()==0) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (sp.getBoolean(PREFERENCE_GPS_PERMISSION,false)==false) {
            add_track_log("track nopermision "+String.valueOf(startId));
            stopSelf();
            return START_NOT_STICKY;
        }

        // On API 23+ either fine or coarse location is enough; from API 29 background location is
        // needed as well.
        if (Build.VERSION.SDK_INT>22) {
            if (!(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) )
            {
                add_track_log("track nopermission23 "+String.valueOf(startId));
                stopSelf();
                return START_NOT_STICKY;
            }
        }
            if (Build.VERSION.SDK_INT>=29) {
                if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ))
                {
                    add_track_log("track nopermission29 "+String.valueOf(startId));
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Dropping any earlier registration of this listener keeps a repeated start from
            // adding a second set of updates.
            locationManager.removeUpdates(this);

            // A GPS provider must exist, even though updates are later requested from every
            // provider.
            LocationProvider gps = locationManager.getProvider(LocationManager.GPS_PROVIDER);
            if (gps==null) {
                add_track_log("track noprovider "+String.valueOf(startId));
                stopSelf();
                return START_NOT_STICKY;
            }

            // Starts gpsHandler alongside; an IllegalStateException, which Android 8+ throws for
            // disallowed background service starts, is ignored.
            try {startService(new Intent(getApplicationContext(), gpsHandler.class));} catch (IllegalStateException  e) {}

            // Checked after gpsHandler has been started, so gpsHandler is started even when
            // tracking is off.
            if (sp.getBoolean(getString(R.string.prefs_tracking),false)!=true) {
                add_track_log("track notracking "+String.valueOf(startId));
                stopSelf();
                return START_NOT_STICKY;
            }

            // Pause is in seconds between GPS updates and distance is in meters; a missing or
            // non-numeric value falls back to 20 s and 25 m.
            int t_pause=20;
            try {
                t_pause=Integer.valueOf(sp.getString(getString(R.string.prefs_track_pause),"20"));
            } catch (Exception e) {}
            int t_dist=25;
            try {
                t_dist=Integer.valueOf(sp.getString(getString(R.string.prefs_track_distance),"25"));
            } catch (Exception e) {}

            // Accuracy limit in meters, shared through Common and read by onLocationChanged; a
            // value of 0 or less turns the filter off.
            try {
                Common.gps_accuracy=Integer.parseInt(sp.getString(getString(R.string.prefs_accuracy),"25").trim());
            } catch (Exception e) {
                Common.gps_accuracy=25;
            }

            // This is worked out at start and again in onLocationChanged when the day changes.
            SetStopHour(sp);

            // For example, start 3 with default settings logs "track service3 a25 p20 d25".
            add_track_log("track service"+String.valueOf(startId)+" a"+String.valueOf(Common.gps_accuracy)+" p"+String.valueOf(t_pause)+" d"+String.valueOf(t_dist));

            // getProviders(false) also lists disabled providers, so they are registered too and
            // report through onProviderEnabled when switched on. GPS uses the pause, for example
            // 20 s gives 20000 ms, while others use a fixed 60000 ms, and all share the distance.
            // A SecurityException skips only that provider.
            List<String> providers= locationManager.getProviders(false);
            for (String provider : providers) {
                try {
                    locationManager.requestLocationUpdates(provider,provider.equals(LocationManager.GPS_PROVIDER)?t_pause*1000:60000,t_dist,this);
                } catch (SecurityException e) {}
            }

        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is never read.
        return START_STICKY;
    }

    /**
     * Binding is not supported; the service only runs as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Computes stop_hour for today and stores today's day of year in stop_day. With the
     * prefs_mosrec flag it sets 25, so no hour is cut. Otherwise it takes today's schedule string,
     * such as the weekday default "8-20", and parses only the text after the first '-', giving 20.
     * An empty string, a string without '-' or an unparsable end leaves 0, so nothing is recorded
     * that day.
     */
    private void SetStopHour(SharedPreferences sp){
        stop_hour=0;
        stop_day=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        boolean m;
        String s_tmp[];
        int weekDay;
        m=sp.getBoolean(getString(R.string.prefs_mosrec),false);
        if (m) {
            stop_hour=25;
            return;
        }

        // Ordered to match DAY_OF_WEEK - 1: Sunday (1) reads prefs_track_7 at index 0, Monday
        // reads prefs_track_1, and so on up to Saturday reading prefs_track_6; weekend entries
        // default to empty, weekdays to "8-20".
        s_tmp= new String[] {sp.getString(getString(R.string.prefs_track_7),""),
                sp.getString(getString(R.string.prefs_track_1),"8-20"),
                sp.getString(getString(R.string.prefs_track_2),"8-20"),
                sp.getString(getString(R.string.prefs_track_3),"8-20"),
                sp.getString(getString(R.string.prefs_track_4),"8-20"),
                sp.getString(getString(R.string.prefs_track_5),"8-20"),
                sp.getString(getString(R.string.prefs_track_6),"")};

        weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
        String sss=s_tmp[weekDay].trim();
        if (sss.length()==0) {
            return;
        }
        int ppp=sss.indexOf("-");
        if (ppp==-1) {
            return;
        }
        try {
            stop_hour = Integer.valueOf(sss.substring(ppp+1));
        } catch (Exception ignored) {

        }
    }

    /**
     * Filters the fix, refreshes stop_hour on a new day and inserts one track row; any failure
     * while writing is swallowed and that fix is lost.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location == null) {
            return;
        }

        if (!location.hasAccuracy()) {
            return;
        }

        // With a limit of 25, for example, a 30 m fix is dropped and a 25 m fix is kept.
        if (location.getAccuracy() > Common.gps_accuracy && Common.gps_accuracy>0) {
            return;
        }

        // A fix less than 1000 ms after the last accepted fix of the same provider is dropped, so
        // each provider adds roughly at most one row per second.
        if (lastTime.get(location.getProvider()) != null){
            if ((location.getTime() - lastTime.get(location.getProvider())) < 1000){
                return;
            }
        }

        lastTime.put(location.getProvider(),location.getTime());

        // Recomputes the schedule at the first fix of a new day, so a service running past
        // midnight uses the new weekday's hours.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR)!=stop_day) SetStopHour(PreferenceManager.getDefaultSharedPreferences(this));

        // stop_hour is given on a 24-hour clock
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)>stop_hour-1) return;

        try {
            contvalues.clear();
            contvalues.put(mdbTrackSet.track.id, agent_id);
            // The row time is the device's local clock when the fix arrives, with milliseconds,
            // not the fix's own time.
            contvalues.put(mdbTrackSet.track.ddate, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
            contvalues.put(mdbTrackSet.track.latitude, location.getLatitude());
            contvalues.put(mdbTrackSet.track.longitude, location.getLongitude());
            contvalues.put(mdbTrackSet.track.provider,location.getProvider());
            contvalues.put(mdbTrackSet.track.accurasy,location.getAccuracy());
            contvalues.put(mdbTrackSet.track.speed,location.getSpeed());

            // Goes through the shared helper singleton; opening it also runs the table creation in
            // mdbTrackOpenHelper.onOpen.
            final SQLiteDatabase db = mdbTrackOpenHelper.getInstance(this).getWritableDatabase();
            db.insert(mdbTrackSet.track._DATATABLE_NAME, null, contvalues);

        } catch (Exception ans) {
            // some error
        }
    }

    /**
     * Outside demo mode, logs the disabled provider in track_log and starts gpsHandler again; a
     * failed log insert does not prevent that start.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (demomode!=true) {
            try {
                contvalues.clear();
                contvalues.put(mdbTrackSet.track_log.id, agent_id);
                contvalues.put(mdbTrackSet.track_log.info, "disabled "+provider);
                contvalues.put(mdbTrackSet.track_log.ddate, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));

                final SQLiteDatabase db = mdbTrackOpenHelper.getInstance(this).getWritableDatabase();
                db.insert(mdbTrackSet.track_log._DATATABLE_NAME, null, contvalues);

            } catch (Exception ans) {
                // some error
            }
            try {startService(new Intent(getApplicationContext(), gpsHandler.class));} catch (IllegalStateException  e) {}
        }
    }

    /**
     * Outside demo mode, only logs the enabled provider; nothing is registered here, because the
     * listener was registered on all providers at start.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (demomode!=true) {
            try {
                contvalues.clear();
                contvalues.put(mdbTrackSet.track_log.id, agent_id);
                contvalues.put(mdbTrackSet.track_log.info, "enabled "+provider);
                contvalues.put(mdbTrackSet.track_log.ddate, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));

                final SQLiteDatabase db = mdbTrackOpenHelper.getInstance(this).getWritableDatabase();
                db.insert(mdbTrackSet.track_log._DATATABLE_NAME, null, contvalues);

            } catch (Exception ans) {
                // some error
            }
        }
    }

    /**
     * Writes one track_log row with its own ContentValues, so it can run between uses of the
     * shared contvalues. Unlike the provider callbacks it also logs in demo mode, and errors are
     * ignored.
     */
    private void add_track_log(String s) {
        try {
            ContentValues contval=new ContentValues();
            contval.put(mdbTrackSet.track_log.id, agent_id);
            contval.put(mdbTrackSet.track_log.info, s);
            contval.put(mdbTrackSet.track_log.ddate, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()));

            final SQLiteDatabase db = mdbTrackOpenHelper.getInstance(this).getWritableDatabase();
            db.insert(mdbTrackSet.track_log._DATATABLE_NAME, null, contval);
        } catch (Exception e) {

        }
    }

    /**
     * True while an instance has passed the duplicate check in onStartCommand and has not been
     * destroyed; ping always answers true, so the result depends only on mInstance being set.
     */
    public static boolean isServiceAlreadyStarted() {
        try {
            return mInstance != null && mInstance.ping();
        } catch (NullPointerException npe) {
            return false;
        }
    }
    private boolean ping() {
        return true;
    }

}
