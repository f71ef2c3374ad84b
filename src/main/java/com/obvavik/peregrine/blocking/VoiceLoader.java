package com.obvavik.peregrine.blocking;

import a.d.b.g;
import a.d.b.l;
import a.k;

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

/**
 * Creates a TextToSpeech engine, lists its usable voices in onInit and hands a LoadResult to the
 * callback on the main thread.
 */
public final class VoiceLoader extends AsyncTask {
    private final WeakReference<Context> context;
    private final a.d.a.b<VoiceCache.LoadResult, k> callback;

    protected VoiceCache.LoadResult load(Integer... params) {
        g.b((Object)params, (String)"nothing");
        // The listener reaches the engine through voiceData.a, which is set only after the
        // constructor returns. If onInit runs first it sees null, and "" is stored.
        l.a_2 voiceData = new l.a_2();
        voiceData.a = null;
        l.a_2 json = new l.a_2();
        json.a = "";
        ArrayList voiceList = new ArrayList();
        voiceData.a = new TextToSpeech(this.context.get(), (TextToSpeech.OnInitListener)(new TextToSpeech.OnInitListener() {
            @Override
            public final void onInit(int status) {
                // 0 is TextToSpeech.SUCCESS. On any other status nothing is written, and the saved
                // preference keeps its old value.
                if(status == 0) {
                    l.a_2 target = json;
                    TextToSpeech speech = (TextToSpeech)voiceData.a;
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
                                g.a(voice, "it");
                                boolean keep;
                                // Network voices are dropped here, so every entry built below has
                                // localService:true.
                                if(!voice.isNetworkConnectionRequired()) {
                                    String name = voice.getName();
                                    g.a(name, "it.name");
                                    if(a.h.g.b(name, "-language", false, 2, null)) {
                                        keep = true;
                                    } else {
                                        TextToSpeech current = (TextToSpeech)voiceData.a;
                                        Voice defaultVoice = null;
                                        if(current != null) {
                                            defaultVoice = current.getDefaultVoice();
                                        }
                                        keep = g.a(defaultVoice, voice);
                                    }
                                } else {
                                    keep = false;
                                }

                                if(keep) {
                                    filtered.add(item);
                                }
                            }

                            Iterable filteredVoices = (Iterable)((List)filtered);
                            Collection collected = (Collection)voiceList;
                            Iterator filteredIterator = filteredVoices.iterator();

                            while(filteredIterator.hasNext()) {
                                Voice voice = (Voice)filteredIterator.next();
                                g.a(voice, "it");
                                collected.add(voice);
                            }

                            ArrayList collectedList = (ArrayList)collected;
                            if(collectedList != null) {
                                Iterable collectedVoices = (Iterable)collectedList;
                                Collection entries = (Collection)(new ArrayList(a.a.f.a(collectedVoices, 10)));
                                Iterator voiceIterator = collectedVoices.iterator();

                                while(voiceIterator.hasNext()) {
                                    Voice voice = (Voice)voiceIterator.next();
                                    // Keys stay unquoted to match defaultVoiceDescription. A voice
                                    // named v1 with locale en_US that is not the default gives
                                    // {voiceURI:"v1",name:"v1",lang:"en-US",localService:true,default:false}.
                                    StringBuilder builder = (new StringBuilder()).append("{voiceURI:\"").append(voice.getName()).append("\",name:\"").append(voice.getName()).append("\",lang:\"");
                                    Locale locale = voice.getLocale();
                                    g.a(locale, "it.locale");
                                    builder = builder.append(locale.getLanguage()).append('-');
                                    locale = voice.getLocale();
                                    g.a(locale, "it.locale");
                                    builder = builder.append(locale.getCountry()).append("\",localService:").append(!voice.isNetworkConnectionRequired()).append(",default:");
                                    TextToSpeech current = (TextToSpeech)voiceData.a;
                                    entries.add(builder.append(g.a(current != null ? current.getDefaultVoice() : null, voice)).append('}').toString());
                                }

                                // List.toString wraps the entries in brackets joined by ", ". When
                                // no voice matches this gives "[]", not "", so VoiceCache.toString
                                // keeps it instead of falling back.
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
                        result = "";
                    }

                    target.a = result;
                    BrowserSettings settings = new BrowserSettings(VoiceLoader.this.context);
                    String key = "cachedVoices";
                    String voicesJson = (String)json.a;
                    // This is the value a later VoiceCache constructor reads back.
                    settings.setPreference(key, voicesJson);
                }

            }
        }));
        // Built right after the engine constructor, which may return before onInit runs. voiceList
        // is the same instance onInit fills, but json.a is read now and stays "" unless onInit has
        // already run.
        return new VoiceCache.LoadResult((TextToSpeech)voiceData.a, voiceList, (String)json.a);
    }

    protected void deliver(VoiceCache.LoadResult result) {
        g.b((Object)result, (String)"result");
        this.callback.a(result);
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The params are ignored, and callers pass an empty array.
        return load((Integer[])params);
    }

    @Override
    public void onPostExecute(Object result) {
        // onPostExecute runs on the main thread, so the callback's new Handler() binds to the main
        // looper.
        deliver((VoiceCache.LoadResult)result);
    }

    public VoiceLoader(WeakReference<Context> context, a.d.a.b<? super VoiceCache.LoadResult, k> callback) {
        super();
        g.b((Object)context, (String)"context");
        g.b((Object)callback, (String)"runnable");
        this.context = context;
        this.callback = (a.d.a.b<VoiceCache.LoadResult, k>)callback;
    }
}
