/*
 * Tests PopMailClient against a local POP3 server. Each check builds the account from the newest
 * date stored in the database, waits on the callback through a future, and returns the reported
 * mail with its result code. The first check stores the newest date, so the second check finds
 * nothing new. A wrong password and a closed server each end in their own result code.
 */
package com.dradania.casiolib.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.MailAccountInfo;
import com.dradania.casiolib.util.CasioLibDBHelper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import mailserver.Pop3Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopMailClientTest {

    private static final String ADDRESS = "user@mail.example";

    private Pop3Server mServer;
    private PopMailClient mClient;
    private CasioLibDBHelper mDBHelper;

    @Before
    public void setUp() throws Exception {
        mServer = new Pop3Server("user", "secret");
        mClient = new PopMailClient(RuntimeEnvironment.getApplication());
        mDBHelper = CasioLib.getInstance().getDBHelper();
        // The account row must exist before any check, because check reads its newest date from
        // it.
        mDBHelper.addMailAccount(ADDRESS);
    }

    @After
    public void tearDown() throws Exception {
        mClient.close();
        mServer.close();
    }

    /** Checks the account as MailServer does, with the newest date the database holds. */
    private Object[] check(String password) throws Exception {
        // Passing the stored newest date is what makes the repeated check in the first test find
        // nothing new.
        MailAccountInfo info = new MailAccountInfo(ADDRESS, "user", password, mServer.getHost(), mServer.getPort(),
                mDBHelper.getNewestDataMailAccount(ADDRESS));
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The callback can arrive on another thread, so a future carries the mail info and code
        // back. The 60 s bound turns a callback that never comes into a test failure instead of a
        // hang.
        mClient.checkNewMail(null, info, false, 0, false,
                (newMailInfo, resultCode) -> result.complete(new Object[] {newMailInfo, resultCode}));
        return result.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void reportsTheNewestMailThenNothingOnTheNextCheck() throws Exception {
        long now = System.currentTimeMillis();
        // Both messages are dated in the past. Only the later one, one minute old, should be
        // reported.
        mServer.addMessage("\"Alice\" <alice@mail.example>", now - 600000, "first", "hello");
        mServer.addMessage("Bob <bob@mail.example>", now - 60000, "second", "hello again");

        Object[] first = check("secret");
        assertEquals(ResultCode.SUCCESS, first[1]);
        NewMailInfo mail = (NewMailInfo) first[0];
        // The display name and the angle brackets are stripped, leaving the bare address.
        assertEquals("bob@mail.example", mail.getAddress());
        // The reported date keeps whole seconds only, so the expected value drops the
        // milliseconds: a time ending in 61234 ms compares as 61000.
        assertEquals((now - 60000) / 1000 * 1000, mail.getDate());
        // The reported date is also saved as the account's newest date, and the next check reads
        // it.
        assertEquals(mail.getDate(), mDBHelper.getNewestDataMailAccount(ADDRESS));

        Object[] second = check("secret");
        assertEquals(ResultCode.SUCCESS, second[1]);
        // SUCCESS with null mail means the server answered but held nothing newer than the stored
        // date.
        assertNull(second[0]);
    }

    @Test
    public void aQuotedNameRightBeforeTheBracketIsLeftOutOfTheAddress() throws Exception {
        // There is no space between the quoted name and the bracket, which is the case under test.
        mServer.addMessage("\"Carol\"<carol@mail.example>", System.currentTimeMillis() - 60000, "s", "b");
        assertEquals("carol@mail.example", ((NewMailInfo) check("secret")[0]).getAddress());
    }

    @Test
    public void wrongPasswordEndsInIncorrectAccount() throws Exception {
        mServer.addMessage("bob@mail.example", System.currentTimeMillis(), "s", "b");
        Object[] result = check("wrong");
        assertEquals(ResultCode.INCORRECT_ACCOUNT, result[1]);
        assertNull(result[0]);
    }

    @Test
    public void closedServerEndsInNotResponding() throws Exception {
        // The server is closed before the check, so the client cannot connect.
        mServer.close();
        Object[] result = check("secret");
        assertEquals(ResultCode.NOT_RESPONDING_SERVER, result[1]);
    }
}
