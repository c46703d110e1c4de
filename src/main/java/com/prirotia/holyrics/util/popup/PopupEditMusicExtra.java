/*
 * Builds grid pickers for a song's key, time signature and chord key, plus a number dialog for
 * BPM, and passes the chosen value to the caller's consumer. Each grid method lays out its options
 * as rows and passes them to PopUpFactory.itemChooserGrid, along with a predicate that compares
 * each cell with the current value. String labels are turned into enum values in that predicate
 * and again when a cell is picked.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.enums.EnumChordKey;
import com.prirotia.holyrics.model.enums.EnumSongKey;
import com.prirotia.holyrics.model.enums.EnumSongTimeSig;
import com.prirotia.holyrics.util.BPMUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.function.Consumer;
import com.prirotia.holyrics.util.function.Predicate;

public class PopupEditMusicExtra {


    public static void editSongKey(Context context, EnumSongKey currentKey, Consumer<EnumSongKey> consumer) {
        // The last row holds a single blank cell. After trimming, its label is looked up with
        // EnumSongKey.NONE given as the fallback.
        String[][] items = {{"C", "C#", "D", "Eb"}, {"E", "F", "F#", "G"}, {"G#", "A", "Bb", "B"}, {"Cm", "C#m", "Dm", "Ebm"}, {"Em", "Fm", "F#m", "Gm"}, {"G#m", "Am", "Bbm", "Bm"}, {" "}};
        // The predicate calls equalsCompatible on currentKey for every cell, so currentKey must
        // not be null.
        Predicate<String> predicate = item -> currentKey.equalsCompatible(EnumSongKey.searchByLabel(item.trim(), EnumSongKey.NONE));
        Consumer<String> consumerFinal = item -> consumer.accept(EnumSongKey.searchByLabel(item.trim(), EnumSongKey.NONE));
        PopUpFactory.itemChooserGrid(context, context.getString(R.string.word_key_music), items, predicate, consumerFinal);
    }

    public static void editBPM(Context context, double currentBPM, Consumer<Double> consumer) {
        Consumer<String> consumerFinal = item -> {
            try {
                // A comma decimal separator is accepted, so "120,5" parses as 120.5. A parse
                // failure, or any exception thrown by the consumer itself, shows the invalid-value
                // toast instead.
                Double value = Double.parseDouble(item.trim().replace(',', '.'));
                consumer.accept(value);
            } catch (Exception ignored) {
                PopUpFactory.toast(context, context.getString(R.string.msg_invalid_value));
            }
        };

        PopUpFactory.inputNumberDialog(context, "BPM", BPMUtils.toString(currentBPM), consumerFinal);
    }

    public static void editTimeSig(Context context, EnumSongTimeSig currentTimeSig, Consumer<EnumSongTimeSig> consumer) {
        // The grid uses enum values directly, so the consumer is passed through unchanged and an
        // identity check marks the current signature.
        EnumSongTimeSig[][] items = {{EnumSongTimeSig.T4_4, EnumSongTimeSig.T2_4, EnumSongTimeSig.T12_8}, {EnumSongTimeSig.T6_8, EnumSongTimeSig.T3_4, EnumSongTimeSig.T6_4}, {EnumSongTimeSig.T2_2, EnumSongTimeSig.T3_8, EnumSongTimeSig.T9_8}, {EnumSongTimeSig.T5_4, EnumSongTimeSig.T7_8, EnumSongTimeSig.NONE}};
        Predicate<EnumSongTimeSig> predicate = item -> currentTimeSig == item;
        PopUpFactory.itemChooserGrid(context, context.getString(R.string.word_time_sig), items, predicate, consumer);
    }

    public static void editChordKey(Context context, EnumChordKey currentKey, boolean major, Consumer<EnumChordKey> consumer) {
        String[][] items = {
                {"C", "C#", "D", "Eb"},
                {"E", "F", "F#", "G"},
                {"G#", "A", "Bb", "B"},
                {" "}};
        // For minor keys, each non-blank label in the four rows gets an "m" suffix, so "F#"
        // becomes "F#m". The blank cell is skipped and stays blank. The array is built fresh on
        // each call, so changing it in place affects only this dialog.
        if (!major) {
            for (int i = 0; i < 4; i++) {
                String[] line = items[i];
                for (int j = 0; j < line.length; j++) {
                    if (!StrUtils.isNullOrBlankOrEmptyFast(line[j])) {
                        line[j] += "m";
                    }
                }
            }
        }
        // The predicate looks up the untrimmed label while the consumer trims it, so the blank
        // cell is compared as " ".
        Predicate<String> predicate = item -> currentKey == EnumChordKey.get(item);
        Consumer<String> consumerFinal = item -> consumer.accept(EnumChordKey.get(item.trim()));
        PopUpFactory.itemChooserGrid(context, context.getString(R.string.word_key_music), items, predicate, consumerFinal);
    }

}
