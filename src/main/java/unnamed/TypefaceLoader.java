/*
 * Resolves a typeface for a font resource, reports it to a FontCallback and stores successes in
 * typefaceCache under a key built by createCacheKey. Provider requests first try a named system
 * family. Otherwise they check TypefaceCache.cache, then fetch either blocking on the calling
 * thread or asynchronously. Concurrent asynchronous requests for the same key share one fetch
 * through TypefaceCache.pendingRequests. Non-provider requests are built by platformHelper, chosen
 * once by API level.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TypefaceLoader {

    /**
     * Created with size 16 in the static initializer and filled only by loadTypeface.
     */
    public static final BoundedCache typefaceCache;
    public static FontHelper platformHelper;

    static {
        // The helper is picked once at class load: API 29 and up, 28, or the fallback for anything
        // older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            platformHelper = new ApiLevel29Helper();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            platformHelper = new ApiLevel28Helper();
        } else {
            platformHelper = new FallbackHelper();
        }
        typefaceCache = new BoundedCache(16);
    }

    /**
     * Joins the package name of resId, str, i, resId and style with hyphens, for example package
     * "pkg", str "a.ttf", i 0, resId 123, style 1 gives "pkg-a.ttf-0-123-1".
     */
    public static String createCacheKey(Resources resources, int resId, String str, int i, int style) {
        StringBuilder sb = new StringBuilder();
        sb.append(resources.getResourcePackageName(resId));
        sb.append("-");
        sb.append(str);
        sb.append("-");
        sb.append(i);
        sb.append("-");
        sb.append(resId);
        sb.append("-");
        sb.append(style);
        return sb.toString();
    }

    /**
     * resources, resId, str and i2 only form the cache key, and style is passed to fetches and
     * the helper. Returns the typeface, or null when the fetch failed or will complete later
     * through the callback.
     */
    public static Typeface loadTypeface(Context context, FontRequest2 fontInfo, Resources resources, int resId, String str, int i2, int style, FontCallback fontCallback) {
        Typeface result;
        if (fontInfo instanceof ProviderFontRequest) {
            ProviderFontRequest providerFontRequest = (ProviderFontRequest) fontInfo;
            String familyName = providerFontRequest.systemFontFamilyName;
            if (familyName == null || familyName.isEmpty()) {
                result = null;
            } else {
                Typeface font = Typeface.create(providerFontRequest.systemFontFamilyName, Typeface.NORMAL);
                Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                // a family that falls back to the default typeface counts as missing
                result = (font == null || font.equals(typeface)) ? null : font;
            }
            if (result != null) {
                new Handler(Looper.getMainLooper()).post(new PostResultTask(fontCallback, result, (byte) 4));
                return result;
            } else {
                // fetchStrategy 0 selects a blocking fetch, and a timeout of -1 means fetching on
                // the calling thread with no time limit.
                boolean blocking = providerFontRequest.fetchStrategy == 0;
                int timeout = providerFontRequest.timeout;
                Handler handler = new Handler(Looper.getMainLooper());
                CallbackWrapper callbackWrapper = new CallbackWrapper((byte) 7, false);
                callbackWrapper.callback = fontCallback;
                Dispatcher dispatcher = new Dispatcher(callbackWrapper, handler, (byte) 1);
                if (blocking) {
                    // The shared cache key is the request id, a hyphen and the style, for example
                    // id "abc" with style 2 gives "abc-2".
                    String key = providerFontRequest.request.id + "-" + style;
                    Typeface cached = (Typeface) TypefaceCache.cache.get(key);
                    if (cached != null) {
                        // A cache hit is still delivered through the main-thread handler and
                        // returned at once.
                        handler.post(new TypefaceReadyTask(callbackWrapper, cached, (byte) 0));
                        result = cached;
                    } else if (timeout == -1) {
                        FontResult fontResult = TypefaceCache.getFontSync(key, context, providerFontRequest.request, style);
                        dispatcher.deliver(fontResult);
                        result = fontResult.typeface;
                    } else {
                        FontFetchTask fetchTask = new FontFetchTask(key, context, providerFontRequest.request, style, (byte) 0);
                        try {
                            Future future = TypefaceCache.executor.submit(fetchTask);
                            Object value;
                            try {
                                // Waits at most timeout milliseconds. A timeout becomes
                                // InterruptedException so it takes the same failure path, while
                                // execution errors reach the caller as RuntimeException.
                                value = future.get(timeout, TimeUnit.MILLISECONDS);
                            } catch (ExecutionException e) {
                                throw new RuntimeException(e);
                            } catch (InterruptedException e) {
                                throw e;
                            } catch (TimeoutException e) {
                                throw new InterruptedException("timeout");
                            }
                            FontResult fontResult = (FontResult) value;
                            dispatcher.deliver(fontResult);
                            result = fontResult.typeface;
                        } catch (InterruptedException e) {
                            // On timeout or interruption the callback is told of failure with code
                            // -3 and result stays null, so nothing is cached.
                            ((Handler) dispatcher.second).post(new FetchFailedTask((CallbackWrapper) dispatcher.first, -3));
                        }
                    }
                } else {
                    String key = providerFontRequest.request.id + "-" + style;
                    Typeface cached = (Typeface) TypefaceCache.cache.get(key);
                    if (cached != null) {
                        handler.post(new TypefaceReadyTask(callbackWrapper, cached, (byte) 0));
                        result = cached;
                    } else {
                        ResultNotifier resultNotifier = new ResultNotifier(dispatcher, (byte) 0);
                        startFetch: {
                            // Under the lock the first requester for a key creates the waiting
                            // list and starts the fetch; later requesters only append their
                            // notifier and return null.
                            synchronized (TypefaceCache.lock) {
                                ArrayBackedMap pendingMap = TypefaceCache.pendingRequests;
                                ArrayList waiting = (ArrayList) pendingMap.getOrDefault(key, null);
                                if (waiting != null) {
                                    // a fetch for this key is already running
                                    waiting.add(resultNotifier);
                                    break startFetch;
                                }
                                ArrayList newWaiting = new ArrayList();
                                newWaiting.add(resultNotifier);
                                pendingMap.put(key, newWaiting);
                            }
                            FontFetchTask fetchTask = new FontFetchTask(key, context, providerFontRequest.request, style, (byte) 1);
                            ResultNotifier keyNotifier = new ResultNotifier(key, (byte) 1);
                            // The reply is delivered on the current thread's looper, or on the
                            // main looper when the calling thread has none.
                            Handler replyHandler = Looper.myLooper() == null ? new Handler(Looper.getMainLooper()) : new Handler();
                            ReplyingTask replyTask = new ReplyingTask();
                            replyTask.callable = fetchTask;
                            replyTask.callback = keyNotifier;
                            replyTask.handler = replyHandler;
                            TypefaceCache.executor.execute(replyTask);
                        }
                        // The asynchronous path always returns null; the typeface reaches the
                        // callback later and is not put in typefaceCache here.
                        result = null;
                    }
                }
            }
        } else {
            // On failure onFailed runs directly on the calling thread, while success is posted to
            // the main thread.
            result = platformHelper.createFromFamily(context, (FontInfo) fontInfo, resources, style);
            if (result != null) {
                new Handler(Looper.getMainLooper()).post(new PostResultTask(fontCallback, result, (byte) 4));
            } else {
                fontCallback.onFailed();
            }
        }
        // Only non-null results are cached, so failed or pending lookups are retried on the next
        // call.
        if (result != null) {
            String cacheKey = createCacheKey(resources, resId, str, i2, style);
            typefaceCache.put(cacheKey, result);
        }
        return result;
    }
}
