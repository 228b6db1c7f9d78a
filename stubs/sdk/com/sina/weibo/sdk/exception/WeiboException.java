// Stand-in for Weibo's login SDK (served by no registry): an authorization error.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
