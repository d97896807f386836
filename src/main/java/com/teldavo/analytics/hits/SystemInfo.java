package com.teldavo.analytics.hits;

/**
 * Information about the device and the app that is sent along with the hits.
 */
public interface SystemInfo
{
    /**
     * Returns the screen size as "widthxheight".
     */
    public String getScreenResolution();


    /**
     * Returns the package name of the app.
     */
    public String getAppPackageName();


    /**
     * Returns the language of the device.
     */
    public String getLanguage();


    /**
     * Returns the product name of the device.
     */
    public String getProduct();


    /**
     * Returns the country of the device.
     */
    public String getCountry();


    /**
     * Returns the version of the app.
     */
    public String getAppVersion();
}
