/*
 * Checks the error codes and texts that PlayIntegrityHandler reports to its TokenListener when no
 * token can be had. Under Robolectric, Play services is absent, so start alone ends in code 1271.
 * The second test feeds failures straight into onFailure and reads how each one maps.
 */
package playintegrity;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.loader.PlaybackError;
import testutil.Loopers;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityHandlerTest {

    /**
     * Keeps tokens and errors apart, so that a test can check an error came with no token.
     */
    private static final class Recorder implements PlayIntegrityHandler.TokenListener {
        final List<PlaybackError> errors = new ArrayList<>();
        final List<TokenResult> tokens = new ArrayList<>();

        @Override
        public void onToken(TokenResult result) {
            tokens.add(result);
        }

        @Override
        public void onResult(PlaybackError e) {
            errors.add(e);
        }
    }

    @Test
    public void withoutPlayServicesATokenRequestEndsInTheCodesOwnError() throws Exception {
        Recorder recorder = new Recorder();
        new PlayIntegrityHandler(RuntimeEnvironment.getApplication(), "header.payload", "123456789").start(recorder);
        Loopers.idleMainUntil(() -> !recorder.errors.isEmpty(), 5_000);

        assertEquals(1271, recorder.errors.get(0).errorCode);
        assertEquals("play integrity verification failed, play services not available", recorder.errors.get(0).message);
        assertEquals(0, recorder.tokens.size());
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        Recorder recorder = new Recorder();
        PlayIntegrityHandler handler = new PlayIntegrityHandler(RuntimeEnvironment.getApplication(), "otp", "1");
        handler.start(recorder);
        // start reports its own error first, so these four land at indexes 1 to 4 and the wait is
        // for five.
        handler.onFailure(new ApiException(new Status(-3)));
        handler.onFailure(new ApiException(new Status(-100)));
        handler.onFailure(new ApiException(new Status(-17)));
        handler.onFailure(new IllegalStateException("other"));
        Loopers.idleMainUntil(() -> recorder.errors.size() == 5, 5_000);

        // Status -3 gives 1304 with the network text and -100 gives 1317, while both -17 and an
        // exception other than ApiException give 1270.
        assertEquals(1304, recorder.errors.get(1).errorCode);
        assertEquals("play integrity network error", recorder.errors.get(1).message);
        assertEquals(1317, recorder.errors.get(2).errorCode);
        assertEquals(1270, recorder.errors.get(3).errorCode);
        assertEquals(1270, recorder.errors.get(4).errorCode);
    }
}
