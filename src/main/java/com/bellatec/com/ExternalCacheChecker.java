package com.bellatec.com;

import android.os.Environment;

class ExternalCacheChecker
{
    /**
     * The cache lives in external storage, so it is usable only while that is mounted.
     */
    static boolean isReady()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
