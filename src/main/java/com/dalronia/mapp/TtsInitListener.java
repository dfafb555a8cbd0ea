/*
 * Speaks a given text aloud once the view's TextToSpeech engine has started. On success it
 * registers a progress listener that relabels the bottom-navigation TTS item and deactivates the
 * media session. It then picks German or else English, cuts the text into chunks under 500
 * characters and queues them in order, the first replacing anything already queued. An init error
 * shows a toast.
 */
package com.dalronia.mapp;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class TtsInitListener implements TextToSpeech.OnInitListener {

    final FullscreenArticleView view;
    /**
     * Full text to speak; split into chunks in onInit.
     */
    final String text;

    TtsInitListener(FullscreenArticleView view, String text) {
        this.view = view;
        this.text = text;
    }

    /**
     * The suppressions cover the two speak overloads, one of which is chosen at runtime by SDK
     * level.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onInit(int status) {
        // Only SUCCESS and ERROR are handled; any other status does nothing.
        if (status == TextToSpeech.SUCCESS) {
            view.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // The TTS item is found by id rather than a fixed position; its index is
                    // copied to a final local for the UI-thread runnable, and the loop stops at
                    // the first match.
                    for (int i = 0; i < view.bottomNavigation.getMenu().size(); i++) {
                        if (view.bottomNavigation.getMenu().getItem(i).getItemId() == R.id.action_tts) {
                            final int position = i;
                            view.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // While speaking, the item offers to stop.
                                    view.bottomNavigation.getMenu().getItem(position).setTitle(view.getString(R.string.article_tts_stop));
                                }
                            });
                            break;
                        }
                    }
                }

                @Override
                public void onDone(String utteranceId) {

                    // Called for each chunk, since each speak call is its own utterance; the media
                    // session is touched only from API 21 on and only when present.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.mediaSession != null) {
                        view.mediaSession.setActive(false);
                    }
                    for (int i = 0; i < view.bottomNavigation.getMenu().size(); i++) {
                        if (view.bottomNavigation.getMenu().getItem(i).getItemId() == R.id.action_tts) {
                            final int position = i;
                            view.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.bottomNavigation.getMenu().getItem(position).setTitle(view.getString(R.string.article_tts));
                                }
                            });
                            break;
                        }
                    }
                }

                @Override
                public void onError(String utteranceId) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.mediaSession != null) {
                        view.mediaSession.setActive(false);
                    }
                    // Like the other callbacks, this one arrives off the UI thread.
                    view.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The toast shows the utterance id that was passed to speak.
                            Toast.makeText(view.getApplicationContext(), utteranceId, Toast.LENGTH_LONG).show();
                        }
                    });


                }
            });

            // isLanguageAvailable returns a non-negative code when German is supported in some
            // form, and a negative one when it is missing or unsupported.
            if (view.tts.isLanguageAvailable(Locale.GERMANY) >= 0) {
                view.tts.setLanguage(Locale.GERMANY);
            } else {
                view.tts.setLanguage(Locale.ENGLISH);
            }
            // Empty parameters: the Bundle goes to the API 21 overload, the map to the older one.
            HashMap<String, String> hashMap = new HashMap<>();
            Bundle bundle = new Bundle();
            // An empty text still gives one empty piece, so one empty chunk is queued.
            String textToSpeak = text;
            // The zero-width lookahead splits before each whitespace character or period and keeps
            // them: "Ja. Gut" gives "Ja", "." and " Gut".
            String[] pieces = textToSpeak.split("(?=[\\s\\.])");
            List<String> chunks = new ArrayList<>();
            int i = 0;
            // Each pass builds one chunk; the isEmpty test inside takes at least one piece every
            // time, so the loop always advances, even when one piece alone reaches 500.
            while (pieces.length > i) {
                // join the pieces into chunks shorter than 500 characters; a longer piece is one chunk
                textToSpeak = "";
                // Chunks stay under 500 characters. For example, pieces of 300, 150 and 100 give
                // chunks of 450 and 100. A piece of 500 or more, such as a long link, is a chunk of its own.
                while (pieces.length > i && (textToSpeak.isEmpty() || textToSpeak.length() + pieces[i].length() < 500)) {
                    textToSpeak += (pieces[i]);
                    i++;
                }
                chunks.add(textToSpeak);
            }
            for (i = 0; i < chunks.size(); i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (i == 0) {
                        // QUEUE_FLUSH drops whatever the engine was still saying; later chunks use
                        // QUEUE_ADD to play after it.
                        view.tts.speak(chunks.get(i), TextToSpeech.QUEUE_FLUSH, bundle, "1");
                    } else {
                        view.tts.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, bundle, "1");
                    }
                } else {
                    if (i == 0) {
                        view.tts.speak(chunks.get(i), TextToSpeech.QUEUE_FLUSH, hashMap);
                    } else {
                        view.tts.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, hashMap);
                    }
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(view.getApplicationContext(), "Text To Speech Fehler!", Toast.LENGTH_LONG).show();
        }
    }
}
