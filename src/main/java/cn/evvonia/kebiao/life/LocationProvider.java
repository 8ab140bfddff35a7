/*
 * Gets a single device location for a caller, through one Callback that is answered exactly once
 * per request. locate() first tries a recent cached fix from the network and GPS providers, and
 * also asks each enabled provider for one fresh update. The first valid result, a 20-second
 * timeout or an error reaches the callback through finish(). finish() always goes through
 * cancel(), which clears the pending callback, the timeout and the listener registration, so later
 * updates are ignored. Every callback, listener and timeout runs on the main looper.
 */
package cn.evvonia.kebiao.life;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

final class LocationProvider implements LocationListener {
    interface Callback { void done(Location location, String error); }

    private final Activity activity;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted only when at least one provider is enabled and no fresh cached fix exists; it reports
     * an error with a null location.
     */
    private final Runnable timeout = () -> finish(null, "暂时无法取得定位，请打开系统定位后重试。");
    /**
     * The callback still waiting for an answer. It is null when idle, and finish() uses that to
     * make sure the callback fires only once.
     */
    private Callback pending;

    LocationProvider(Activity activity) {
        this.activity = activity;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Either coarse or fine permission is enough, because the providers are used only if they are
     * enabled.
     */
    boolean hasPermission() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void locate(Callback callback) {
        // Drops any earlier request, so its callback is never answered once a new locate() begins.
        cancel();
        pending = callback;
        if (!hasPermission()) {
            finish(null, "请先允许定位权限。");
            return;
        }
        try {
            Location last = null;
            boolean active = false;
            String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            for (String provider : providers) {
                if (!manager.isProviderEnabled(provider)) {
                    continue;
                }
                active = true;
                Location known = manager.getLastKnownLocation(provider);
                // A cached fix counts only if it has sane coordinates and is under two minutes old
                // (90 s old is kept, 150 s is skipped). When both providers have one, the newer
                // fix wins.
                if (known != null && valid(known) && System.currentTimeMillis() - known.getTime() < 120_000
                        && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                // Asked even when a cached fix was found. In that case the finish() just below
                // removes the listener again at once.
                manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
            // The order matters here: a usable cached fix answers at once, having no enabled
            // provider is an immediate error, and otherwise the code waits for a live update.
            if (last != null) {
                finish(last, null);
            } else if (!active) {
                finish(null, "请先打开手机的系统定位。");
            } else {
                handler.postDelayed(timeout, 20_000);
            }
        } catch (Exception e) {
            finish(null, "无法读取定位，请检查权限和系统定位设置。");
        }
    }

    private boolean valid(Location location) {
        return !Double.isNaN(location.getLatitude()) && !Double.isNaN(location.getLongitude())
                && Math.abs(location.getLatitude()) <= 90 && Math.abs(location.getLongitude()) <= 180;
    }

    private void finish(Location location, String error) {
        // The callback is read before cancel() nulls it, so the answer still reaches the caller.
        Callback callback = pending;
        cancel();
        if (callback != null) {
            callback.done(location, error);
        }
    }

    void cancel() {
        handler.removeCallbacks(timeout);
        pending = null;
        try {
            manager.removeUpdates(this);
        } catch (Exception ignored) {
        }
    }

    @Override public void onLocationChanged(Location location) {
        // An invalid fix is ignored and the request stays pending, until a later update arrives or
        // the timeout fires.
        if (valid(location)) {
            finish(location, null);
        }
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
