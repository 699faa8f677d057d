/*
 * Stand-in for the social sign-in SDK's platform enum (the SDK is served by no registry), with
 * the platforms the app signs in with.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ,
    WEIXIN,
    FACEBOOK,
    TWITTER
}
