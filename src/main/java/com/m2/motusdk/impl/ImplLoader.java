/*
 * Builds one shared M2SDK2 by reflection and caches it in a static field. getDefaultImpl passes
 * the Google implementation's class name to getImpl, which calls createImpl only while nothing is
 * cached. Later calls therefore return the first object, whatever class name they pass. Reflection
 * failures are printed and give null; null is not cached, so the next call tries again.
 */
package com.m2.motusdk.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ImplLoader {
    private static M2SDK2 instance;

    public static M2SDK2 getDefaultImpl() {
        String googleImpl = "com.m2.motusdk.impl.M2SDKGoogleImpl";
        return getImpl(googleImpl);
    }

    public static M2SDK2 getImpl(String className) {
        if (instance == null) {
            instance = createImpl(className);
        }

        return instance;
    }

    private static M2SDK2 createImpl(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> con = clazz.getDeclaredConstructor();
            boolean isAccessible = con.isAccessible();
            // Forcing access lets a non-public no-argument constructor be called; the earlier flag
            // is restored right after.
            con.setAccessible(true);
            Object obj = con.newInstance();
            con.setAccessible(isAccessible);
            if (obj instanceof M2SDK2) {
                return (M2SDK2) obj;
            }
            throw new RuntimeException(className + "必须实现" + M2SDK2.class.getName() + "接口");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }
}
