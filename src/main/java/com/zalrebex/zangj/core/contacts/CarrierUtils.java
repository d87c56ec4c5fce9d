/*
 * Reads the SIM operator name and operator code for a given slot by reflecting on the runtime
 * TelephonyManager class. getSimInfoSlot1 and getSimInfoSlot2 each call invokeSimMethod twice and
 * join the two results with a dash. invokeSimMethod picks a method whose name contains the
 * requested name and takes one int. It then hands that name to invokeTelephonyMethod, which looks
 * the method up again and calls it. Below API 22 both slot methods return an empty string.
 */
package com.zalrebex.zangj.core.contacts;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalrebex.zangj.ZangiApplication;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.Method;

public class CarrierUtils {

    private static String invokeSimMethod(Context conttext, String defaultMethodName, int simSlot) {
        TelephonyManager tm = (TelephonyManager) conttext.getSystemService(Context.TELEPHONY_SERVICE);
        Method[] p = null;
        String result = null;
        String methodName = null;
        try {
            Class teleMgr = Class.forName(tm.getClass().getName());
            p = teleMgr.getMethods();           
            // an exact name match wins; otherwise the last matching single-int-parameter method wins
            for (Method action : p) {
                // Matching is by substring, so a search for getSimOperator also hits
                // getSimOperatorName(int). If both exist, the exact getSimOperator(int) is kept,
                // whatever order getMethods returns them in.
                if (action.getName().contains(defaultMethodName)) {                    
                    Class[] param = action.getParameterTypes();
                    if (param.length == 1 && param[0].getName().equals("int")
                            && !defaultMethodName.equals(methodName)) {
                        methodName = action.getName();
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // With no match, methodName stays null and the method returns null without invoking
        // anything.
        if (methodName != null) {
            try {
                result = invokeTelephonyMethod(tm, methodName, simSlot, false);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }    
        }    
        return result;
    }

    
    /**
     * An id of -1 means a no-argument method; any other id looks up a single int parameter and
     * passes id to it. requiresParameter selects getDeclaredMethod, which sees only methods
     * declared on that exact class, over getMethod, which sees public methods including inherited
     * ones. invokeSimMethod passes false.
     */
    private static String invokeTelephonyMethod(TelephonyManager telephonyManager, String methodName, int id, boolean requiresParameter) {
        String result = null;
        try {
            Class telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Class[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimID = null;
            if (id != -1) {
                if (requiresParameter) {
                    getSimID = telephonyClass.getDeclaredMethod(methodName, parameter);
                } else {
                    getSimID = telephonyClass.getMethod(methodName, parameter);
                }
            } else {
                if (requiresParameter) {
                    getSimID = telephonyClass.getDeclaredMethod(methodName);
                } else {
                    getSimID = telephonyClass.getMethod(methodName);
                }

            }
            Object[] par = new Object[1];
            par[0] = id;
            if (getSimID != null) {        
                Object ret = null;        
                if (id != -1) {
                    ret = getSimID.invoke(telephonyManager, par);
                } else {
                    ret = getSimID.invoke(telephonyManager);
                }
                // The return value is turned into text with toString. A null return, or any
                // exception during lookup or call, yields null, and only the success path logs the
                // result.
                if (ret != null) {
                    result = ret.toString();
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return result;
        }
        Logger.d("ZangiCarrierUtils", "Result: " + result);
        return result;
    }
    
    public static String getSimInfoSlot1(Context context) {
        if (ZangiApplication.getSDKVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // String concatenation turns a null part into the text null, so a slot where neither
            // method is found gives "null-null".
            return invokeSimMethod(context, "getSimOperatorName", 1) + "-" + invokeSimMethod(context, "getSimOperator", 1);
        } else {
            return "";
        }
    }
    
    public static String getSimInfoSlot2(Context context) {
        if (ZangiApplication.getSDKVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return invokeSimMethod(context, "getSimOperatorName", 2) + "-" + invokeSimMethod(context, "getSimOperator", 2);
        } else {
            return "";
        }        
    }
}
