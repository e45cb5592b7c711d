package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the script engine's Java-to-Lua bridge (the engine is not rebuilt). Each call is
 * printed as "[script] <function> <value>" and kept in calls as {function, value}.
 */
public class Cocos2dxLuaJavaBridge {

    // SDK answers arrive from several threads
    public static final List<String[]> calls = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Runs no Lua and always answers 0, unlike the engine's native method, which calls that Lua
     * global.
     */
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("[script] " + luaFunctionName + " " + value);
        calls.add(new String[]{luaFunctionName, value});
        return 0;
    }
}
