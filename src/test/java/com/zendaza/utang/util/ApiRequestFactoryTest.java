/*
 * Robolectric tests that a request built by ApiRequestFactory reports failure through onFailure
 * and that handleError then shows the matching toast. Both tests go through send(), which asks the
 * fake server of a fresh AppProcess for an action it does not know and waits for the failure
 * callback.
 */
package com.zendaza.utang.util;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppProcess;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestFactoryTest {
    private AppProcess process;
    private final List<HttpRequest.ApiResult> failures = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(0);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    /**
     * Waits until onFailure has run once, then calls handleError on that first result so each test
     * can read the toast it shows. onSuccess throws, so a success never adds a result.
     */
    private void send() {
        ApiRequestFactory.createBaseRequest(process.app)
                .path("action/json/sysapp.jsp")
                .param("action", "noSuchAction")
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                        throw new AssertionError("success");
                    }

                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        failures.add(result);
                    }
                });
        await(() -> !failures.isEmpty());
        failures.get(0).handleError();
    }

    @Test
    public void typeFalseReplyReachesOnFailureWithItsMessage() {
        send();
        // optBoolean defaults to true here, so a reply without the type key fails this check just
        // as a true reply would.
        assertEquals(false, failures.get(0).getJson(false).optBoolean("type", true));
        assertEquals("unknown action action/json/sysapp.jsp noSuchAction", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        // Binding port 0 takes a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so a request to that api.base is refused. The result then has
        // no JSON, and handleError shows the no-network text.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.base", "http://127.0.0.1:" + closed.getLocalPort());
        }
        send();
        assertNull(failures.get(0).getJson(false));
        assertEquals(process.app.getString(R.string.app_not_network), ShadowToast.getTextOfLatestToast());
    }
}
