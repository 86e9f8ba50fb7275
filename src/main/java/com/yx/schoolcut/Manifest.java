/*
 * Holds the custom JPush message permission name as a string constant.
 */
package com.yx.schoolcut;

public final class Manifest {
    
    public static final class permission {
        /**
         * 极光推送的自定义权限
         */
        public static final String JPUSH_MESSAGE = "com.yx.schoolcut.permission.JPUSH_MESSAGE";
        
    }
    
}
