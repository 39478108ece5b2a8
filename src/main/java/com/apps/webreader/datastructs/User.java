/*
 * Holds a device identifier and an email address.
 */
package com.apps.webreader.datastructs;

public class User {

    public String device_ident;
    public String email;
}
