/*
 * Plain holder for a user's name, email and id, read and written through getters and setters.
 */
package com.ralretix.itrace_db;

public class UserEntry {

    private String mName;
    private String mMail;
    private long mId;

    public UserEntry()
    {
        mName = "";
        mMail = "";
        mId = -1;
    }

    /**
     * The id is not set here, so it keeps the field default of 0, unlike the no-argument
     * constructor's -1.
     */
    public UserEntry(String name, String email)
    {
        mName = name;
        mMail = email;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setEmail(String mail)
    {
        mMail = mail;
    }

    public void setId(long id) { mId = id; }

    public long getId() { return mId; }

    public String getName()
    {
        return mName;
    }

    public String getEmail()
    {
        return mMail;
    }
}
