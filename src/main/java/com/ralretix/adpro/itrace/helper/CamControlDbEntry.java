/*
 * One camera server record read by CamControlOldDbHelper.getEntries: name, host, user name and
 * password.
 */
package com.ralretix.adpro.itrace.helper;

public class CamControlDbEntry
{
    public String name;
    public String address;
    public String user;
    public String password;
}
