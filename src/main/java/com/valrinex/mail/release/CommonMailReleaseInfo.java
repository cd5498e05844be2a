package com.valrinex.mail.release;

import java.util.Date;

/**
 * Static holder of build metadata. Nothing in this class reassigns these fields, so each getter
 * returns the value set when the class loads.
 */
public class CommonMailReleaseInfo {
// ------------------------------ FIELDS ------------------------------

    private static Date buildDate = new Date(1413534787843L);

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the date and time of the build.
     *
     * @return the date and time of the build.
     */
    public static final Date getBuildDate() {
        return buildDate;
    }

// ------------------------------ FIELDS ------------------------------

    private static String buildTimeStamp = new String("20141017:1033");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the buildTimeStamp string.
     *
     * @return build time stamp.
     */
    public static final String getBuildTimeStamp() {
        return buildTimeStamp;
    }

// ------------------------------ FIELDS ------------------------------

    private static String version = new String("1.0.3");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the version identifier string.
     *
     * @return version
     */
    public static final String getVersion() {
        return version;
    }

// ------------------------------ FIELDS ------------------------------

    private static String tag = new String("HEAD");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the tag of the build.
     *
     * @return tag
     */
    public static final String getTag() {
        return tag;
    }

// ------------------------------ FIELDS ------------------------------

    private static String buildVersion = new String("1.0.3");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the build version identifier.
     *
     * @return the build version identifier.
     */
    public static final String getBuildVersion() {
        return buildVersion;
    }

// ------------------------------ FIELDS ------------------------------

    private static String project = new String("Examplecorp-frameworks-mail");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the project name.
     *
     * @return the project name.
     */
    public static final String getProject() {
        return project;
    }

// ------------------------------ FIELDS ------------------------------

    private static String copyright = new String("Copyright 2014 by Examplecorp, inc. All Rights Reserved");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the product copyright.
     *
     * @return product copyright
     */
    public static final String getCopyright() {
        return copyright;
    }

// ------------------------------ FIELDS ------------------------------

    private static String company = new String("Examplecorp");

// -------------------------- STATIC METHODS --------------------------

    /**
     * Get the company name.
     *
     * @return company name.
     */
    public static final String getCompany() {
        return company;
    }
}
