/*
 * Tracks, under a session key, the state of data fetched by a separate request: whether a request
 * is in flight, finished or failed, the result, and one deferred no-argument callback given as a
 * reflected Method and its target. A caller first calls cachedDataCheck, which either runs the
 * callback at once or records it and marks the entry as requesting. The response handler then
 * calls setCachedData, which stores the data and fires the recorded callback when the session
 * error code is 0. Every method reads and writes the entry through Session.getVal and
 * Session.setVal under the given name.
 */
package com.sybase.base.beans;

import com.sybase.base.common.LogCat;
import com.sybase.base.common.Util;

import java.lang.reflect.Method;

public class CachedData
{
    /**
     * bDataRequesting is true from when cachedDataCheck starts a request until setCachedData runs;
     * bDataRequested becomes true once setCachedData has run, whether it succeeded or failed.
     */
    public boolean bDataRequesting = false;
    public boolean bDataRequested = false;
    public boolean bDataError = false;
    /**
     * Stays null after an error, so a later cachedDataCheck treats the entry as not cached.
     */
    public Object data = null;
    /**
     * Holds one callback at a time, invoked with no arguments.
     */
    public Method nextMethod = null;
    public Object nextMethodObject = null;

    public CachedData()
    {
    }

    // Returns true if the data is cached, already being requested, or the network is disconnected;
    // otherwise marks the data as requesting and registers the next method to run once it arrives
    public static boolean cachedDataCheck (String cachedDataObjectName, Object callbackObject, Method nextMethod)
    {
        boolean bCached = false;
        // Returns false only when the caller should issue the request. An existing entry with no
        // data that is not requesting also returns false, and is marked requesting with its callback.
        CachedData cd = (CachedData)Session.getVal(cachedDataObjectName);
        if (cd != null && cd.data != null)
        {
            if (nextMethod != null)
            {
                // Use what's cached
                Object target = callbackObject != null ? callbackObject : cd.nextMethodObject;
                try
                {
                    nextMethod.invoke(target);
                }
                catch (Exception e)
                {
                    LogCat.Log(LogCat.e, null, "CachedData.cachedDataCheck already cached", e);
                }
                finally
                {
                    // The callback slots are cleared even when invoke throws, so the same callback
                    // cannot fire again from setCachedData.
                    cd.nextMethod = null;
                    cd.nextMethodObject = null;
                    Session.setVal(cachedDataObjectName, cd);
                }
            }
            bCached = true;
        }
        else
        {
            // If network is disconnected, don't try to request cached data, just proceed
            if (Util.isNetworkDisconnected(false) && nextMethod != null && callbackObject != null)
            {
                try
                {
                    nextMethod.invoke(callbackObject);
                    bCached = true;
                }
                catch (Exception e)
                {
                    LogCat.Log(LogCat.e, null, "CachedData.cachedDataCheck not cached", e);
                    bCached = true;
                }
            }
            else
            {
                if (cd == null)
                {
                    cd = new CachedData();
                }
                // A second caller during an in-flight request only fills empty callback slots, so
                // the first registered callback is kept. Returning true stops a duplicate request.
                if (cd.bDataRequesting)
                {
                    if (cd.nextMethod == null)
                        cd.nextMethod = nextMethod;
                    if (cd.nextMethodObject == null)
                        cd.nextMethodObject = callbackObject;
                    bCached = true;
                }
                else
                {
                    // This is the only path that returns false; the caller must then send the
                    // request and later call setCachedData with the same name.
                    cd.bDataRequesting = true;
                    cd.nextMethod = nextMethod;
                    cd.nextMethodObject = callbackObject;
                }
                Session.setVal(cachedDataObjectName, cd);
            }
        }

        return bCached;
    }

    public static void setCachedData (String cachedDataObjectName, Object oData)
    {
        CachedData cd = (CachedData)Session.getVal(cachedDataObjectName);
        // When no entry exists for the name, the data is discarded.
        if (cd != null)
        {
            cd.bDataRequested = true;
            cd.bDataRequesting = false;
            // The session value WebServicesErrorCode must already hold an Integer, because it is
            // unboxed here.
            if (((Integer) Session.getVal("WebServicesErrorCode")).intValue() == 0)
            {
                cd.data = oData;
                // The callback runs only when both the method and its target were recorded.
                if (cd.nextMethod != null && cd.nextMethodObject != null)
                {
                    try
                    {
                        cd.nextMethod.invoke(cd.nextMethodObject);
                    }
                    catch (Exception e)
                    {
                        LogCat.Log(LogCat.e, null, "CachedData.setCachedData", e);
                    }
                }
            }
            else
            {
                // bDataRequested is still set above, so isCachedDataReady returns true after a
                // failed request as well.
                cd.bDataError = true;
                cd.data = null;
            }
            cd.nextMethod = null;
            cd.nextMethodObject = null;
            Session.setVal(cachedDataObjectName, cd);
        }
    }

    public static Object getCachedData (String cachedDataObjectName)
    {
        CachedData cd = (CachedData)Session.getVal(cachedDataObjectName);
        return (cd != null) ? cd.data : null;
    }

    /**
     * Returns true only after setCachedData has run and no new request has been started since.
     */
    public static boolean isCachedDataReady (String cachedDataObjectName)
    {
        CachedData cd = (CachedData)Session.getVal(cachedDataObjectName);
        return (cd != null && !cd.bDataRequesting && cd.bDataRequested);
    }

    // iterate cached object array to get an index by object
    // WARNING: any updates to cached object array that change order of objects will invalidate this
    public static int getCachedObjectIndex (String cachedDataObjectName, Object object)
    {
        int idx = -1;
        CachedData cd = (CachedData)Session.getVal(cachedDataObjectName);
        if (cd != null && cd.data != null && cd.data instanceof Object[])
        {
            Object[] objs = (Object[]) cd.data;
            for (int i=0; i<objs.length; i++)
            {
                // equals is called on each element, so the array elements must be non-null. The
                // first match wins, and -1 is returned when there is no entry, the data is not an
                // array, or nothing matches.
                if (objs[i].equals(object))
                {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

    /**
     * Returns null when there is no entry, the data is not an Object array, or the index falls
     * outside 0..length-1.
     */
    public static Object getCachedObjectByIndex (String cachedDataObjectName, int idx)
    {
        Object o = null;
        CachedData cd = (CachedData)Session.getVal(cachedDataObjectName);

        if (cd != null && cd.data != null && cd.data instanceof Object[])
        {
            Object[] objs = (Object[]) cd.data;
            if (idx >= 0 && idx < objs.length)
                o = objs[idx];
            else
                o = null;
        }

        return o;
    }
}
