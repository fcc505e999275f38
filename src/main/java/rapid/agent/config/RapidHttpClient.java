/*
 * Wraps a chosen HttpApi implementation with POST retries. The static initializer picks OkHttp
 * when the okhttp3 class can be loaded, otherwise the default client, and uses the same type as
 * the fallback. The constructor builds the primary client, and a non-PCT fallback client only when
 * PCT is requested and SdkConfig enables PCT fallback. It reads the retry count and interval from
 * SdkConfig once, at construction. postWithRetry sends through whichever HttpApi the caller
 * passes.
 */
package rapid.agent.config;

import com.rapid.agent.sdk.core.config.SdkConfig;
import com.rapid.agent.sdk.core.exception.HttpException;
import com.rapid.agent.sdk.core.exception.HttpTimeoutException;
import com.rapid.agent.sdk.core.http.DefaultHttpApi;
import com.rapid.agent.sdk.core.http.HttpApi;
import com.rapid.agent.sdk.core.http.OkHttpApi;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class RapidHttpClient {
    public enum HttpClientType {
        Default,
        OkHttp,
        PCT,
    }

    /**
     * Set once by the static initializer and copied into fallbackHttpClient there.
     */
    public static HttpClientType defaultHttpClient;

    public static HttpClientType fallbackHttpClient;

    public final HttpApi primaryClient;

    public final HttpApi pctFallbackClient;

    public final int maxRetries;

    public final int retryIntervalMs;


    static {
        try {
            Class.forName("okhttp3.OkHttpClient");
            defaultHttpClient = HttpClientType.OkHttp;
        } catch (Exception ex) {
            Log.i("RapidAgentHttpClient", "OkHttpClient is not implementation");
            defaultHttpClient = HttpClientType.Default;
        }
        fallbackHttpClient = defaultHttpClient;
        Log.i("RapidAgentHttpClient", "fallback http client is "+fallbackHttpClient);
    }

    public RapidHttpClient(HttpClientType httpClientType) {
        // Defaults: 10 s connect timeout, 5 s read timeout, no SSL redirects, follow redirects,
        // retry on connection failure.
        this(httpClientType, 10_000, 5_000, false, true, true);
    }

    public RapidHttpClient(HttpClientType httpClientType, int connectTimeoutMs, int readTimeoutMs, boolean followSslRedirects, boolean followRedirects, boolean retryOnConnectionFailure) {
        primaryClient = createClient(httpClientType, connectTimeoutMs, readTimeoutMs, followSslRedirects, followRedirects, retryOnConnectionFailure);
        // The fallback is OkHttp only when that was detected, and DefaultHttpApi otherwise; for
        // every other case it stays null.
        if(SdkConfig.isPctFallbackEnabled() && httpClientType== HttpClientType.PCT) {
            pctFallbackClient = createClient(fallbackHttpClient== HttpClientType.OkHttp ? HttpClientType.OkHttp : HttpClientType.Default, connectTimeoutMs, readTimeoutMs, followSslRedirects, followRedirects, retryOnConnectionFailure);
        }
        else {
            pctFallbackClient = null;
        }
        maxRetries = SdkConfig.getRetryCount();
        retryIntervalMs = SdkConfig.getRetryInterval();
    }

    /**
     * Never returns null: a Default type, or a PCT type whose classes cannot be loaded, falls
     * through to DefaultHttpApi. OkHttpApi and PCTHttpApi receive only the timeouts, and
     * PCTHttpApi only the connect timeout, so the redirect and retry flags reach DefaultHttpApi
     * alone.
     */
    public final HttpApi createClient(HttpClientType httpClientType, int connectTimeoutMs, int readTimeoutMs, boolean followSslRedirects, boolean followRedirects, boolean retryOnConnectionFailure) {
        HttpApi client = null;
        if(httpClientType== HttpClientType.OkHttp) {
            client = new OkHttpApi(connectTimeoutMs, readTimeoutMs);
        }
        else if(httpClientType==HttpClientType.PCT) {
            try {
                Class.forName("com.pct.core.api.PctApi");
                client = (HttpApi) Class.forName("com.dratatix.stream.rapid.agent.http.PCTHttpApi").getDeclaredConstructor(int.class).newInstance(connectTimeoutMs);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException ex) {
                Log.w("RapidAgentHttpClient", "pct is not implementation");
            }
        }
        if(client == null) {
            client = new DefaultHttpApi(connectTimeoutMs, readTimeoutMs, followSslRedirects, followRedirects, retryOnConnectionFailure);
        }
        return client;
    }

    /**
     * 发送 Post 请求，并失败时进行重试
     * @param url url
     * @param header header
     * @param body 请求发送内容
     * @return Post 的响应结果
     * @throws IOException 请求发送失败
     */
    public final String postWithRetry(@NonNull HttpApi httpApi, @NonNull String url, @Nullable Map<String, String> header, @NonNull String body) throws IOException {
        IOException lastException = null;
        // At least one attempt is made even when maxRetries is 0 or negative, and the pause is
        // capped at 3 s. Example: maxRetries 3 and interval 5000 give up to three posts, each
        // failed one followed by a 3000 ms sleep.
        int attemptsLeft = Math.max(maxRetries, 1);
        int intervalMillis = Math.min(retryIntervalMs, 3000);
        String retString = null;
        while (attemptsLeft-- > 0) {
            try {
                retString = httpApi.post(url, header, body);
            } catch (HttpException| HttpTimeoutException httpException) {
                lastException = httpException;
                Log.e("RapidAgentHttpClient", "postWithRetry error:" + httpException.getMessage());
                break;
            } catch (IOException ex) {
                lastException = ex;
                Log.e("RapidAgentHttpClient", "postWithRetry error:" + ex.getMessage());
            }
            // A null response without an exception counts as a failed attempt and is retried.
            if(retString != null) {
                break;
            }
            if (intervalMillis > 0) {
                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException e) {
                    // An interrupt during the pause stops retrying and surfaces as an IOException.
                    throw new IOException(e.getMessage());
                }
            }
        }
        if(retString != null) {
            return retString;
        }
        if(lastException != null) {
            throw new IOException(lastException);
        }
        // Reached only when every attempt returned null without throwing.
        return null;
    }

}
