package com.renvozo.libmtsns.Facebook.model;

/**
 * The signed-in Facebook user as cached from the "me" profile; gender is "1" (male) or "2".
 */
public class FacebookUser {
    /**
     * Plain holder with public fields, all null until set.
     */
    public String id;
    public String name;
    public String gender;
    public String link;
    public String locationId;
    public String city;
    public String region;
}
