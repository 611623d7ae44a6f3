/*
 * Calls HttpClientHelper.sendMsg against FaceServer on a port the system picks. A served path
 * gives its body, while an unserved path's 404 and a refused connection after stop both give an
 * empty string.
 */
package com.brarovik.faceidentifydemo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubs.FaceServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest
{
    @Test
    public void sendMsgGivesTheReplyOfA200AndEmptyOnAnyOtherStatusOrFailure() throws IOException
    {
        FaceServer server = new FaceServer(0);
        String address = "http://127.0.0.1:" + server.port();
        assertEquals("{\"code\":0,\"msg\":\"success\"}",
                HttpClientHelper.sendMsg(address + "/face/group/add", "{\"groupid\":\"g\"}"));
        assertEquals("", HttpClientHelper.sendMsg(address + "/face/nothing/here", "{}"));
        // Stopping before the last call makes the connection fail rather than reach a handler.
        server.stop();
        assertEquals("", HttpClientHelper.sendMsg(address + "/face/group/list", "{\"groupid\":\"g\"}"));
    }
}
