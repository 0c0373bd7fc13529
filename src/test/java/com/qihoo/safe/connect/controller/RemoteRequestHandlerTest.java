/*
 * Checks the round trip from a built request through RemoteRequestHandler to the parser. With the
 * server running, an account status query for a known number comes back as a registration reply
 * marking an old account. With no server, the handler answers null and the parser sets code 0.
 * send turns the callback-based sendClientMessage into a blocking call, using a latch and an
 * atomic reference.
 */
package com.qihoo.safe.connect.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qihoo.safe.connect.StandIns;
import com.qihoo.safe.connect.controller.auth.Authenticator.AuthCredentials;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.util.ProtobufHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import qh.connect.adm.Adm;
import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteRequestHandlerTest {
    private static byte[] send(Adm.ClientMessage message) throws InterruptedException {
        // The callback may run on another thread; the AtomicReference carries the reply across,
        // and the latch signals that it came.
        AtomicReference<byte[]> reply = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        RemoteRequestHandler.getInstance().sendClientMessage(message, data -> {
            reply.set(data);
            done.countDown();
        });
        // Waits up to 30 seconds; on a timeout the reference is still unset, so send returns null,
        // the same as a null reply.
        done.await(30, TimeUnit.SECONDS);
        return reply.get();
    }

    private static Adm.ClientMessage accountStatusQuery() {
        // Phone credentials for 86 13800000000, the account the AccountServer knows, so the status
        // query should find it.
        AuthCredentials credentials = new AuthCredentials();
        credentials.setAuthType(AuthController.AuthType.AUTH_BY_PHONE);
        credentials.setCountryCode("86");
        credentials.setPhoneNumber("13800000000");
        return ProtobufHelper.buildAccountStatusQuery(credentials);
    }

    @Test
    public void aBuiltRequestComesBackAsTheReplyTheParserAccepts() throws Exception {
        AccountServer server = StandIns.start();
        try {
            Result result = new Result();
            Adm.ServerMessage reply = ProtobufHelper.parseServerMessage(send(accountStatusQuery()),
                    Adm.ServerMessage.Type.REGISTRATION, result);

            // The parser reports through result.code: 1 here, for a reply it accepted, and 0 in
            // the next test, where there was no reply.
            assertEquals(1, result.code);
            assertEquals(Adm.ServerMessage.RegistrationContext.Type.IS_OLD_ACCOUNT,
                    reply.getRegistrationCtx().getType());
        } finally {
            server.stop();
        }
    }

    @Test
    public void noServerGivesNullAndTheParserReportsANetworkError() throws Exception {
        // Starting and then at once stopping makes sure no server answers during this test.
        StandIns.start().stop();

        byte[] data = send(accountStatusQuery());
        Result result = new Result();
        // The return value is ignored; only result.code is checked.
        ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.REGISTRATION, result);

        assertNull(data);
        assertEquals(0, result.code);
    }
}
