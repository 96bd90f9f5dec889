/*
 * Holds one platform's app key, name and id set through setters; the key is kept as given and
 * passed through SecretUtil.decrypt on every read.
 */
package com.renvozo.libmtsns.framwork.i;

import com.renvozo.libmtsns.framwork.secret.SecretUtil;

public abstract class PlatformConfig {

    String AppKey;
    String Name;
    int Id;

    protected PlatformConfig() {

    }

    /**
     * Yields null when the stored key is empty or decryption throws.
     */
    public String getAppKey() {
        return SecretUtil.decrypt(AppKey, false);
    }

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setAppKey(String AppKey) {
        this.AppKey = AppKey;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

}
