package com.qihoo.safe.connect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AuthControllerTest {
    @Test
    public void phoneSignInSavesTheAccount() throws Exception {
        AccountServer server = StandIns.start();
        try {
            StandIns.signIn(server);
            AuthController auth = AppState.getInstance().mainController;
            assertFalse(auth.isDemoMode());
            assertNotNull(auth.getUserToken());
            assertEquals("13800000000", AuthController.loadLoginName());
            assertEquals("86", AuthController.loadLoginCountry());
        } finally {
            server.stop();
        }
    }
}
