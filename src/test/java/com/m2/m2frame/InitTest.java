package com.m2.m2frame;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class InitTest extends GameTest {
    @Test
    public void initReachesTheGame() throws Exception {
        startGame();
        JSONObject init = new JSONObject(initResult());
        assertEquals("1.6.1", init.getString("version"));
    }
}
