/*
 * Records the device's total RAM in megabytes, reports current free RAM through a stored
 * ActivityManager, and passes PainterLib a memory budget derived from the total. init must run
 * before availableMB, which dereferences the stored manager; below Jelly Bean, totalMB keeps its
 * 1000 MB default.
 */
package com.dalvetec.painter;

import android.app.ActivityManager;
import android.os.Build;

public class MemoryManager {

    private static final long MEGABYTES = 1024L * 1024L;

    private static ActivityManager activityManager;

    public static long totalMB = 1000L;//assume at least 1000mb

    public static void init(ActivityManager activityManager){
        MemoryManager.activityManager = activityManager;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            totalMB = mi.totalMem / MEGABYTES;
        }
        // Passes 90% of total RAM in KB, as the setter name says. With the 1000 MB
        // default that is 1000 * 1024 * 0.9 = 921600.
        PainterLib.setAvailableMemoryKB((long)((totalMB * 1024L) * .9d));
    }


    public static long availableMB(){

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem / MEGABYTES;

    }

    public static int ram(){
        // Rounds up per whole 1000 MB, so 3800 MB gives 4.
        return (int) Math.ceil(totalMB / 1000f);
    }

}
