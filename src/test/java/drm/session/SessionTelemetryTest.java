/*
 * Drives a SessionHandler made by SessionFactory against StandInServer and checks the session
 * reports it sends. The handler first POSTs /api/session with contentId and playerId. It then
 * sends its changes as JSON Patch arrays to /api/session/<id>, marked by an x-http-method-override
 * PATCH header. Reports are timed on the main looper, so await advances the looper five seconds
 * per pass when asked to. The awaits after close do not tick, so close has to send what is pending
 * by itself. seen records how many requests the server already held at setup, so newRequests skips
 * those from earlier tests.
 */
package drm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTelemetryTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private StandInServer server;
    private int seen;

    @Before
    public void startServer() {
        server = StandInServer.start(data.getRoot());
        seen = server.requests().size();
    }

    /** The requests that reached the server since the test began. */
    private List<StandInServer.Request> newRequests() {
        List<StandInServer.Request> all = server.requests();
        // A copy, so the result stays fixed while the server keeps appending; subList alone would
        // be a view of the live list.
        return new ArrayList<>(all.subList(seen, all.size()));
    }

    /** Waits (advancing the clock by the report period) until a request matches. */
    private StandInServer.Request await(Predicate<StandInServer.Request> match, boolean tick) throws Exception {
        // The ten-second deadline is wall-clock time; idleFor moves only the looper's clock, so
        // ticking does not bring the deadline closer.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (StandInServer.Request request : newRequests()) {
                if (match.test(request)) {
                    return request;
                }
            }
            if (tick) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            }
            // Gives requests still in flight time to reach the server between passes.
            Thread.sleep(20);
        }
        throw new AssertionError("no matching request in " + newRequests());
    }

    private static boolean isReport(StandInServer.Request request) {
        // A report is recognised by the override header, not by request.method, which is not
        // checked.
        return request.path.startsWith("/api/session/") && "PATCH".equals(request.headers.get("x-http-method-override"));
    }

    private static List<String> paths(String patch) throws Exception {
        JSONArray ops = new JSONArray(patch);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < ops.length(); i++) {
            // Each op becomes "op path"; for example {"op":"add","path":"/events/-"} gives "add
            // /events/-", and the values are left out.
            paths.add(ops.getJSONObject(i).getString("op") + " " + ops.getJSONObject(i).getString("path"));
        }
        return paths;
    }

    private SessionHandler startSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionHandler handler = SessionFactory.create(context, "v1", "eyJ2aWRlb0lkIjoidjEifQ==", "tok", true,
                SessionFactory.getDeviceKey(context), "p1");
        // Creating the session is expected to need no timer, so tick is false.
        StandInServer.Request created = await(r -> r.path.equals("/api/session") && "POST".equals(r.method), false);
        JSONObject body = new JSONObject(created.body);
        assertEquals("v1", body.getString("contentId"));
        assertEquals("p1", body.getString("playerId"));
        // Waits until the handler holds a session id; the predicate ignores the request it is
        // given and only polls the handler.
        await(r -> false || handler.getSessionId() != null, false);
        return handler;
    }

    @Test
    public void eventsErrorsAndCoverageArriveAsJsonPatchReports() throws Exception {
        SessionHandler handler = startSession();
        String reportPath = "/api/session/" + handler.getSessionId();

        handler.setMediaInfo("v1", "Title", 100, new String[]{"hlse"});
        handler.addEvent("play", null);
        handler.recordCoverage(3);
        handler.addErrorEvent(new JSONObject().put("code", 5120), "error", "5120");
        // All four calls made before the first tick must arrive together in the first report to
        // this session's path.
        StandInServer.Request report = await(r -> isReport(r) && r.path.equals(reportPath), true);

        assertEquals(List.of("add /media", "add /error", "add /events/-", "add /events/-", "add /coverage",
                "replace /coverage/coveredArray/0"), paths(report.body));

        handler.addEvent("pause", null);
        handler.close();
        StandInServer.Request last = await(r -> isReport(r) && r.body.contains("pause"), false);
        // Only the pause event is new since the last report, so the patch sent on close holds
        // nothing else.
        assertEquals(List.of("add /events/-"), paths(last.body));
    }

    @Test
    public void eachPatchCarriesOnlyWhatCameSinceTheLastAndCloseIsIdempotent() throws Exception {
        SessionHandler handler = startSession();

        handler.setMediaInfo("v1", "Title", 100, null);
        handler.recordCoverage(10);
        handler.setCaptionSearch("hello");
        await(r -> isReport(r) && r.body.contains("/captionSearch"), true);

        handler.recordCoverage(11);
        handler.setCaptionSearch("world");
        handler.close();
        StandInServer.Request second = await(r -> isReport(r) && r.body.contains("world"), false);
        // Media info and the first coverage call are not repeated; only the coverage slot and the
        // caption search changed since the caption-search report.
        assertEquals(List.of("replace /coverage/coveredArray/2", "replace /captionSearch"), paths(second.body));
        assertEquals(2, new JSONArray(second.body).getJSONObject(0).getInt("value"));

        // The report count so far: a second close and a later event must not add to it, even after
        // ten more seconds of looper time and a real pause.
        int reports = (int) newRequests().stream().filter(SessionTelemetryTest::isReport).count();
        handler.close();
        handler.addEvent("late", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(reports, newRequests().stream().filter(SessionTelemetryTest::isReport).count());
        assertTrue(newRequests().stream().noneMatch(r -> r.body.contains("late")));
    }
}
