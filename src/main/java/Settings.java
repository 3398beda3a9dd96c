/*
 * Keeps audio and vibration preferences in static fields and persists them as one record of five
 * values in a record store named settings. load reads the first record it enumerates and, when the
 * store is missing or any read fails, falls back to defaults and writes them. resetAll removes the
 * store and writes the values currently in memory into a fresh one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Settings {
    public static boolean musicOn;
    public static int musicVolume;
    public static boolean soundOn;
    public static int sfxVolume;
    public static boolean vibrationOn;
    private static RecordStore store;

    // Writes the current values only when the store holds no record yet.
    private static void save() {
        try {
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                // Record layout, read back in this order by load: boolean, byte, boolean, byte,
                // boolean; volumes survive only within -128..127 because readByte sign-extends.
                output.writeBoolean(musicOn);
                output.writeByte(musicVolume);
                output.writeBoolean(soundOn);
                output.writeByte(sfxVolume);
                output.writeBoolean(vibrationOn);
                store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    public static void load() {
        boolean loaded = true;

        try {
            // Opening without create throws when the store does not exist yet, which routes a
            // first run to the defaults below.
            store = RecordStore.openRecordStore("settings", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int recordId = records.nextRecordId();
            byte[] data = store.getRecord(recordId);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = input.readBoolean();
            musicVolume = input.readByte();
            soundOn = input.readBoolean();
            sfxVolume = input.readByte();
            vibrationOn = input.readBoolean();
            store.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }

        // Fields already read before a failure are overwritten here, so a damaged record yields
        // the full default set.
        if (!loaded) {
            musicOn = true;
            musicVolume = 40;
            soundOn = true;
            sfxVolume = 20;
            vibrationOn = true;
            save();
        }

    }

    public static void resetAll() {
        Common.deleteRecordStore("settings");
        save();
    }
}
