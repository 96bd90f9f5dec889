/*
 * Plain data holder for four public string fields, access token, category, name and id, which
 * toString prints each in quotes.
 */
package com.renvozo.libmtsns.Facebook.model;

public class FacebookPage {
    public String accessToken;
    public String category;
    public String name;
    public String id;

    @Override
    public String toString() {
        return "FacebookPage{" +
                "accessToken='" + accessToken + '\'' +
                ", category='" + category + '\'' +
                ", name='" + name + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
