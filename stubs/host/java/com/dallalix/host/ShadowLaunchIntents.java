package com.dallalix.host;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

/**
 * HOST GLUE: getLaunchIntentForPackage(null) answers as the framework does, with the first
 * launcher activity installed, where Robolectric's own package manager throws.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowLaunchIntents extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected Intent getLaunchIntentForPackage(String packageName) {
        if (packageName != null) {
            return super.getLaunchIntentForPackage(packageName);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = queryIntentActivities(launcher, 0);
        return found.isEmpty() ? null : launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }
}
