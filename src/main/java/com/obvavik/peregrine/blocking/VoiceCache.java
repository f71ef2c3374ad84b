/*
 * Keeps a list of offline text-to-speech voices and a string describing them, backed by the
 * "cachedVoices" preference. The constructor seeds the description from that preference.
 * loadVoices runs a VoiceLoader on the thread pool, and its callback always replaces the
 * description; when a completion runnable is given, it also appends the loader's voice list to
 * voices and keeps its engine. release stops and shuts down the kept engine and empties the list.
 * toString yields the cached description, or a one-entry list built from the device locale when
 * nothing is cached.
 */
package com.obvavik.peregrine.blocking;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public final class VoiceCache {
    public static final Companion Companion = new Companion(null);
    /**
     * Built once in the static block from the default locale when the class loads, so a later
     * locale change is not reflected.
     */
    private static final String defaultVoiceDescription;
    private TextToSpeech tts;
    /**
     * Read at construction and overwritten by every load result, which may be "" when the engine
     * had not finished init before the result was built.
     */
    private String cachedVoices;
    private final ArrayList<Voice> voices;

    public VoiceCache(WeakReference<Context> context) {
        super();
        Intrinsics.checkNotNullParameter((Object)context, (String)"context");
        String key = "cachedVoices";
        String[] args = new String[]{key, ""};
        this.cachedVoices = (new BrowserSettings(context)).readString(args);
        this.voices = new ArrayList();
    }

    /**
     * Lets the callback class inside loadVoices write the private field; only the description
     * changes, not the list or the engine.
     */
    public static final void setCachedVoices(VoiceCache cache, String voicesJson) {
        cache.cachedVoices = voicesJson;
    }

    public static final String getDefaultVoiceDescription() {
        return defaultVoiceDescription;
    }

    public final ArrayList<Voice> getVoices() {
        return this.voices;
    }

    /**
     * onDone may be null. The result arrives on the main thread through the loader's
     * onPostExecute. Both delayed posts use 250 ms and are queued in order, so the voices are
     * appended before onDone runs.
     */
    public final void loadVoices(WeakReference<Context> context, Runnable onDone) {
        Intrinsics.checkNotNullParameter((Object)context, (String)"context");
        final class LoadCallback extends Lambda implements Function1 {
            LoadCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object result) {
                this.onLoaded((VoiceCache.LoadResult)result);
                return Unit.INSTANCE;
            }

            public final void onLoaded(VoiceCache.LoadResult result) {
                Intrinsics.checkNotNullParameter((Object)result, (String)"it");
                VoiceCache.setCachedVoices(VoiceCache.this, result.getVoicesJson());
                if(onDone != null) {
                    // addAll appends, so a second load without a release in between keeps the
                    // earlier voices as well.
                    // Taken when onDone is due, since the engine's onInit fills the list after
                    // this result arrives.
                    (new Handler()).postDelayed(() -> VoiceCache.this.getVoices().addAll((Collection)result.getVoiceList()), 250L);
                    // The engine is kept only on this path. Without onDone it is shut down below,
                    // and release is what shuts down a kept engine. An engine kept by an earlier
                    // load stays, and this load's engine is shut down.
                    if (VoiceCache.this.getTts() == null) VoiceCache.this.setTts(result.getTts());
                    else if (result.getTts() != null) result.getTts().shutdown();
                    (new Handler()).postDelayed(onDone, 250L);
                } else {
                    // Nobody is waiting for the voices, so the engine is released right away.
                    TextToSpeech speech = result.getTts();
                    if(speech != null) {
                        speech.shutdown();
                    }
                }

            }
        }

        // load ignores its params beyond a null check, so an empty array is enough; the callback
        // returns Unit to fit Function1.
        VoiceLoader loader = new VoiceLoader(context, (Function1)(new LoadCallback()));
        Integer[] params = new Integer[0];
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public final TextToSpeech getTts() {
        return this.tts;
    }

    public final void setTts(TextToSpeech tts) {
        this.tts = tts;
    }

    /**
     * stop interrupts any speech in progress before shutdown frees the engine, and the list is
     * emptied so the next load with onDone starts from nothing.
     */
    public final void release() {
        TextToSpeech speech = this.tts;
        if(speech != null) {
            speech.stop();
        }

        speech = this.tts;
        if(speech != null) {
            speech.shutdown();
        }

        this.voices.clear();
    }

    /**
     * Falls back only on an empty string. For example "" becomes
     * "[{voiceURI:\"en-US-language\",...}]", while a cached "[]" from a load that matched no
     * voices is returned as is.
     */
    public String toString() {
        CharSequence text = (CharSequence)this.cachedVoices;
        if(!(text.length() > 0)) {
            text = (CharSequence)("[" + defaultVoiceDescription + ']');
        }

        return text.toString();
    }

    static {
        // With default locale en_US this yields
        // {voiceURI:"en-US-language",name:"en-US-language",lang:"en-US",localService:true,default:true};
        // a locale with no country gives "en--language".
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        String uriLanguage = locale.getLanguage();
        locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        String uriCountry = locale.getCountry();
        locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        String nameLanguage = locale.getLanguage();
        locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        String nameCountry = locale.getCountry();
        locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        String langLanguage = locale.getLanguage();
        StringBuilder builder = (new StringBuilder()).append("{voiceURI:\"").append(uriLanguage).append('-').append(uriCountry).append("-language\",name:\"").append(nameLanguage).append('-').append(nameCountry).append("-language\",lang:\"").append(langLanguage).append('-');
        locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "Locale.getDefault()");
        defaultVoiceDescription = builder.append(locale.getCountry()).append("\",localService:true,default:true}").toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getDefaultVoiceDescription() {
            return VoiceCache.getDefaultVoiceDescription();
        }
    }

    /**
     * Carries one load's engine, which may be null, the list that engine's onInit fills, and the
     * description captured when the result was built.
     */
    public static final class LoadResult {
        private final TextToSpeech tts;
        private final ArrayList<Voice> voiceList;
        private final String voicesJson;

        public final TextToSpeech getTts() {
            return this.tts;
        }

        public final ArrayList<Voice> getVoiceList() {
            return this.voiceList;
        }

        public final String getVoicesJson() {
            return this.voicesJson;
        }

        public LoadResult(TextToSpeech tts, ArrayList<Voice> voiceList, String voicesJson) {
            super();
            Intrinsics.checkNotNullParameter((Object)voiceList, (String)"voiceList");
            Intrinsics.checkNotNullParameter((Object)voicesJson, (String)"voices");
            this.tts = tts;
            this.voiceList = voiceList;
            this.voicesJson = voicesJson;
        }
    }
}
