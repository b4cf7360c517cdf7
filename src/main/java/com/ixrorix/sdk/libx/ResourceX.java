/*
 * Looks up resource ids by name and type in the app's own package through getIdentifier, which
 * returns 0 when no such resource exists, so callers must check for 0.
 */
package com.ixrorix.sdk.libx;

import android.content.Context;

public class ResourceX {

    private static int getResourceId(Context context, String name, String type){
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }


    public static int getLayoutId(Context context, String layoutName){
        return getResourceId(context,layoutName,"layout");
    }
    public static int getId(Context context, String idName){
        return getResourceId(context,idName,"id");
    }
    public static int getStyle(Context context, String styleName){
        return getResourceId(context,styleName,"style");
    }
}
