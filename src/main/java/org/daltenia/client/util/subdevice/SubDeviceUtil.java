/*
 * Creates, initialises, closes and sends data to sub-devices chosen by class name, logging each
 * step through CLog. initSubdevice builds on createInstance and closeSubdevice. Every method
 * except createInstance catches all Throwables, so callers only ever see a null result or a log
 * entry.
 */
package org.daltenia.client.util.subdevice;

import org.daltenia.client.util.log.CLog;

/**
 * Util for handling subdevices
 */
public class SubDeviceUtil
{
    public static ISubDevice createInstance(String i_className) throws Exception
    {
        try
        {
            // The class needs a no-argument constructor that newInstance can call. Any failure,
            // including a class that isn't an ISubDevice, is rethrown as an Exception carrying the
            // original as its cause.
            Class c = Class.forName(i_className);
            ISubDevice result = (ISubDevice)c.newInstance();
            return result;
        }
        catch (Throwable t)
        {
            throw new Exception(t.toString(), t);
        }
    }

    public static ISubDevice initSubdevice(String i_className, ISubDevice i_subDevice, String i_initData,
            ISubDeviceCallback i_callBack)
    {
        try
        {
            CLog.L.log(CLog.LL_INF, "Initializing subdevice");
            // if subdevice is already created we clean it up
            //
            if (i_subDevice != null)
            {
                CLog.L.log(CLog.LL_INF, "Subdevice is already created - first closing the subdevice, then re-opening it");
                closeSubdevice(i_subDevice);
            }
            CLog.L.log(CLog.LL_INF, "initdata: " + i_initData);
            // The caller must keep the returned reference, because reassigning the parameter does
            // not change the caller's variable. On failure null is returned, and an instance that
            // was already created is not closed.
            i_subDevice = SubDeviceUtil.createInstance(i_className);
            i_subDevice.init(i_initData, i_callBack);
            return i_subDevice;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems when initializing subdevice", t);
            return null;
        }
    }

    public static void closeSubdevice(ISubDevice i_subDevice)
    {
        if (i_subDevice == null)
            return;
        try
        {
            CLog.L.log(CLog.LL_INF, "Closing subdevice");
            i_subDevice.close();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems when closing subdevice", t);
        }
    }

    public static void sendData(ISubDevice i_subDevice, String i_sendData)
    {
        try
        {
            CLog.L.log(CLog.LL_INF, "Sending data: " + i_sendData);
            if (i_subDevice == null)
            {
                CLog.L.log(CLog.LL_WAR, "SubDevice is not available, sending data was aborted");
                return;
            }
            i_subDevice.sendData(i_sendData);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems when sending data", t);
        }
    }
}
