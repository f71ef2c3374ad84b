/*
 * Queries the text-to-speech engine for offline voices from a background task and reports them to
 * a callback. doInBackground calls load, which starts an engine and returns a LoadResult right
 * away. The engine's onInit listener filters its voices into the shared list, formats them as a
 * bracketed list of object literals and, only on success, saves that string under "cachedVoices".
 * onPostExecute passes the result to deliver, which invokes the constructor's callback, so the
 * callback may see the result before onInit has filled the list.
 */
package com.obvavik.peregrine.blocking;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import android.content.Context;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class VoiceLoader extends AsyncTask {
    /**
     * Held weakly; it is dereferenced when the engine is created and handed to BrowserSettings
     * inside onInit.
     */
    private final WeakReference<Context> context;
    private final Function1<VoiceCache.LoadResult, Unit> callback;

    /**
     * Shares voiceData, json and voiceList with the listener through Ref holders and the list
     * instance, so onInit can write values that outlive this call.
     */
    protected VoiceCache.LoadResult load(Integer... params) {
        Intrinsics.checkNotNullParameter((Object)params, (String)"nothing");
        // The listener reaches the engine through voiceData.element, which is set only after the
        // constructor returns. If onInit runs first it sees null, and "" is stored.
        Ref.ObjectRef voiceData = new Ref.ObjectRef();
        voiceData.element = null;
        Ref.ObjectRef json = new Ref.ObjectRef();
        json.element = "";
        ArrayList voiceList = new ArrayList();
        voiceData.element = new TextToSpeech(this.context.get(), (TextToSpeech.OnInitListener)(new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int status) {
                // On any other status nothing is written, and the saved preference keeps its old
                // value.
                if(status == TextToSpeech.SUCCESS) {
                    Ref.ObjectRef target = json;
                    TextToSpeech speech = (TextToSpeech)voiceData.element;
                    String result;
                    if(speech != null) {
                        Set voices = speech.getVoices();
                        if(voices != null) {
                            Iterable voiceSet = (Iterable)voices;
                            Collection filtered = (Collection)(new ArrayList());
                            Iterator iterator = voiceSet.iterator();

                            // Keeps offline voices that match "-language" or are the engine's default voice.
                            while(iterator.hasNext()) {
                                Object item = iterator.next();
                                Voice voice = (Voice)item;
                                Intrinsics.checkNotNullExpressionValue(voice, "it");
                                boolean keep;
                                // Network voices are dropped before any other test, even when one
                                // is the engine's default voice.
                                if(!voice.isNetworkConnectionRequired()) {
                                    String name = voice.getName();
                                    Intrinsics.checkNotNullExpressionValue(name, "it.name");
                                    // Case-sensitive suffix match, so "de-DE-LANGUAGE" fails this
                                    // test but can still be kept as the default voice.
                                    if(StringsKt.endsWith(name, "-language", false)) {
                                        keep = true;
                                    } else {
                                        // The default voice is fetched again for each candidate; a
                                        // null engine or null default makes the comparison false.
                                        TextToSpeech current = (TextToSpeech)voiceData.element;
                                        Voice defaultVoice = null;
                                        if(current != null) {
                                            defaultVoice = current.getDefaultVoice();
                                        }
                                        keep = Intrinsics.areEqual(defaultVoice, voice);
                                    }
                                } else {
                                    keep = false;
                                }

                                if(keep) {
                                    filtered.add(item);
                                }
                            }

                            // This second pass copies the filtered voices into voiceList, the same
                            // instance the LoadResult holds, so VoiceCache sees them once onInit
                            // has run.
                            Iterable filteredVoices = (Iterable)((List)filtered);
                            Collection collected = (Collection)voiceList;
                            Iterator filteredIterator = filteredVoices.iterator();

                            while(filteredIterator.hasNext()) {
                                Voice voice = (Voice)filteredIterator.next();
                                Intrinsics.checkNotNullExpressionValue(voice, "it");
                                collected.add(voice);
                            }

                            ArrayList collectedList = (ArrayList)collected;
                            if(collectedList != null) {
                                Iterable collectedVoices = (Iterable)collectedList;
                                Collection entries = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(collectedVoices, 10)));
                                Iterator voiceIterator = collectedVoices.iterator();

                                // For an offline, non-default voice named "de-DE-language" with
                                // locale de_DE, this gives
                                // {voiceURI:"de-DE-language",name:"de-DE-language",lang:"de-DE",localService:true,default:false}.
                                // The name fills both voiceURI and name, and localService is true
                                // for every entry because network voices were filtered out.
                                while(voiceIterator.hasNext()) {
                                    Voice voice = (Voice)voiceIterator.next();
                                    StringBuilder builder = (new StringBuilder()).append("{voiceURI:\"").append(voice.getName()).append("\",name:\"").append(voice.getName()).append("\",lang:\"");
                                    Locale locale = voice.getLocale();
                                    Intrinsics.checkNotNullExpressionValue(locale, "it.locale");
                                    builder = builder.append(locale.getLanguage()).append('-');
                                    locale = voice.getLocale();
                                    Intrinsics.checkNotNullExpressionValue(locale, "it.locale");
                                    builder = builder.append(locale.getCountry()).append("\",localService:").append(!voice.isNetworkConnectionRequired()).append(",default:");
                                    TextToSpeech current = (TextToSpeech)voiceData.element;
                                    entries.add(builder.append(Intrinsics.areEqual(current != null ? current.getDefaultVoice() : null, voice)).append('}').toString());
                                }

                                // List.toString joins the entries with ", " inside brackets, as in
                                // "[{...}, {...}]"; no matches give "[]", not "".
                                result = ((List)entries).toString();
                                if(result == null) {
                                    result = "";
                                }
                            } else {
                                result = "";
                            }
                        } else {
                            result = "";
                        }
                    } else {
                        // A null engine or a null voice set stores "", the value that makes
                        // VoiceCache.toString use the locale default.
                        result = "";
                    }

                    target.element = result;
                    // The preference is written from json.element, set just above, so it holds the
                    // same string as result.
                    BrowserSettings settings = new BrowserSettings(VoiceLoader.this.context);
                    String key = "cachedVoices";
                    String voicesJson = (String)json.element;
                    settings.setPreference(key, voicesJson);
                }

            }
        }));
        // Built right after the engine constructor, which may return before onInit runs. voiceList
        // is the same instance onInit fills, but json.element is read now and stays "" unless onInit has
        // already run.
        return new VoiceCache.LoadResult((TextToSpeech)voiceData.element, voiceList, (String)json.element);
    }

    /**
     * Runs on the main thread through onPostExecute and hands the result unchanged to the
     * constructor's callback.
     */
    protected void deliver(VoiceCache.LoadResult result) {
        Intrinsics.checkNotNullParameter((Object)result, (String)"result");
        this.callback.invoke(result);
    }

    @Override
    public Object doInBackground(Object[] params) {
        // Runs on the executor's thread; the cast holds because executeOnExecutor passes along the
        // Integer array it was given.
        return load((Integer[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        deliver((VoiceCache.LoadResult)result);
    }

    /**
     * The callback must be non-null; its wildcard type is narrowed by an unchecked cast to the
     * exact LoadResult signature stored in the field.
     */
    public VoiceLoader(WeakReference<Context> context, Function1<? super VoiceCache.LoadResult, Unit> callback) {
        super();
        Intrinsics.checkNotNullParameter((Object)context, (String)"context");
        Intrinsics.checkNotNullParameter((Object)callback, (String)"runnable");
        this.context = context;
        this.callback = (Function1<VoiceCache.LoadResult, Unit>)callback;
    }
}
