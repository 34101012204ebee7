/*
 * Decodes a magnetic-stripe swipe heard through the microphone. One shared AudioRecord records
 * 16-bit mono audio at 44100 Hz. Each task waits for a loud sample, records until a quarter second
 * of quiet, then hands the samples to Parse, first in order and then reversed. onPostExecute
 * reports the outcome to LoyaltyCardController and calls startMonitoring again, because an
 * AsyncTask runs only once. Listening therefore continues, one task after another, until
 * stopMonitoring cancels the current task.
 */
package com.ralvirex.driverapp.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.LoyaltyCardController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MagneticCardReader extends AsyncTask<Void, Void, String> {

    /**
     * Limit, in bytes, on audio kept after the first buffer of a capture. 1048576 bytes is 524288
     * samples, about 11.9 seconds at 44100 Hz.
     */
    public static final int MAX_READ = 1048576;
    private static final int FREQUENCY = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    // 1% of the 16-bit sample range
    private static final double MIN_MAGNITUDE = 655.36;
    /**
     * The task now listening: startMonitoring replaces it and stopMonitoring cancels it.
     */
    private static MagneticCardReader instance;
    private static AudioRecord _audioRecord;
    private static int _bufferSize = 0;

    private MagneticCardReader() {
        try {
            if (_audioRecord == null) {
                // Eight times the platform minimum. doInBackground uses the same number as a count
                // of shorts.
                _bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONFIG, ENCODING) * 8;
                _audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL_CONFIG, ENCODING, _bufferSize);
                // An uninitialized recorder stays in _audioRecord here; startMonitoring checks its
                // state and throws it away.
                if (_audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
                    return;
            }
        } catch (Exception ignored) {
        }
        // This runs before startMonitoring assigns the new task, so instance is still the previous
        // one. Cancelling it and stopping the recorder keeps two tasks from reading one
        // AudioRecord.
        if (instance != null) {
            instance.cancel(true);
            _audioRecord.stop();
        }
    }

    public static void startMonitoring() {
        instance = new MagneticCardReader();

        // Clearing the statics makes the next startMonitoring try to build the recorder again.
        if (_audioRecord == null || _audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Toast.makeText(DataStore.getMainApplication(), R.string.magnetic_card_init_failed, Toast.LENGTH_LONG).show();
            instance.cancel(true);
            instance = null;
            _audioRecord = null;
            _bufferSize = 0;
        } else {
            // Recording starts before execute because doInBackground reads right away.
            _audioRecord.startRecording();
            instance.execute();
        }
    }

    public static void stopMonitoring() {
        if (instance != null) {
            // A cancelled task skips both the report and the restart in onPostExecute, so
            // monitoring stays off until startMonitoring is called.
            instance.cancel(true);
            if (_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                _audioRecord.stop();
            }
        }
    }

    /**
     * Returns the decoded characters, including the sentinels, or null when no usable signal,
     * sentinel, parity or LRC is found. It finds alternating peaks, turns the gaps between peaks
     * into bits, then reads 5-bit characters.
     */
    private String Parse(short[] data) {
        short maxAmplitude = 0;
        for (int i = 0; i < data.length; i++) {
            if (Math.abs(data[i]) > maxAmplitude)
                maxAmplitude = (short) Math.abs(data[i]);
        }

        // Skips leading noise: peak search begins at the first sample louder than 40% of the
        // loudest one.
        int start = 0;
        for (int i = 0; i < data.length; i++) {
            if ((short) Math.abs(data[i]) > maxAmplitude * 0.4) {
                start = i;
                break;
            }
        }

        double threshold = maxAmplitude * 0.3;
        // The first peak collected has the opposite sign to the loud sample found above.
        int sign = data[start] >= 0 ? -1 : 1;

        int prevSignalPosition = 0;
        int prevSignalLevel = 0;

        ArrayList<Integer> interval = new ArrayList<Integer>();
        // Each pass takes one run of samples past the threshold in the expected polarity and keeps
        // its largest value as a peak. After a peak, the polarity flips and the threshold becomes
        // 80% of that peak, so the next peak must have the other sign and similar strength.
        while (start < data.length) {
            int maxSignal = 0;
            int maxSignalPosition = 0;

            do {
                if (data[start] * sign > threshold) {
                    if (data[start] * sign > maxSignal) {
                        maxSignal = Math.abs(data[start]);
                        maxSignalPosition = start;
                    }
                    start++;
                    if (start >= data.length)
                        break;
                } else
                    break;
            } while (true);

            if (maxSignal != 0) {
                // The first peak has nothing before it, so it adds no gap.
                if (prevSignalLevel != 0)
                    interval.add(maxSignalPosition - prevSignalPosition);

                sign *= -1;
                threshold = Math.abs(maxSignal) * 0.8;

                prevSignalLevel = maxSignal;
                prevSignalPosition = maxSignalPosition;
            }
            start++;
        }
        // Four gaps set the clock, and at least one more is needed to carry a bit.
        if (interval.size() <= 4) return null;

        // Example: gaps 20, 21, 19 and 20 give a clock of 80 / 4 = 20.
        int clock = interval.get(0);
        for (int i = 1; i < 4; i++) {
            clock += interval.get(i);
        }
        clock /= 4;

        ArrayList<Byte> bits = new ArrayList<Byte>();
        // A gap near the clock is a 0. A gap near half the clock is a 1, and the extra i++ takes
        // its second half-gap with it. Example with clock 20: a gap of 11 gives short_diff 1 and
        // long_diff 9, so the bit is 1 and the clock becomes 22. The clock follows each new gap,
        // so changes in swipe speed are tolerated.
        for (int i = 4; i < interval.size(); i++) {
            int long_diff = Math.abs(interval.get(i) - clock);
            int short_diff = Math.abs(interval.get(i) - clock / 2);
            if (short_diff < long_diff) {
                bits.add((byte) 1);
                clock = interval.get(i) * 2;
                i++;
            } else {
                bits.add((byte) 0);
                clock = interval.get(i);
            }
        }

        /*
         * 0 1 2 3 4
         * ==========
         * 1 1 0 1 0 - ;
         * */
        boolean header_found = false;
        // Matches only the first four bits of the pattern shown above; the fifth, parity bit is
        // checked in the character loop below.
        for (int i = 0; i < bits.size() - 3; i++) {
            if (bits.get(i + 0) == 1
                    && bits.get(i + 1) == 1
                    && bits.get(i + 2) == 0
                    && bits.get(i + 3) == 1) {
                header_found = true;
                start = i;
                break;
            }
        }
        if (header_found == false) return null;

        String result = "";
        // Each character is four data bits, least significant first, plus a parity bit, added to
        // 48 ('0'). Example: 1,1,0,1 gives 48 + 1 + 2 + 8 = 59, which is ';'. Reading stops after
        // '?', which is 48 + 15.
        for (; start < bits.size(); start += 5) {
            if (start + 5 >= bits.size()) break;
            char val = (char) (48 + bits.get(start + 0) * 1 + bits.get(start + 1) * 2 + bits.get(start + 2) * 4 + bits.get(start + 3) * 8);
            result += val;
            // Odd parity is required: a character whose five bits hold an even number of ones
            // rejects the whole read.
            if ((bits.get(start + 0) + bits.get(start + 1) + bits.get(start + 2) + bits.get(start + 3) + bits.get(start + 4)) % 2 != 1) {
                result = null;
                break;
            }
            if (val == '?')
                break;
        }
        if (result != null) {
            // the LRC character follows the last decoded character
            start += 5;
            if (bits.size() < start + 5) {
                return null;
            }
            char ccrc = (char) (48 + bits.get(start + 0) * 1 + bits.get(start + 1) * 2 + bits.get(start + 2) * 4 + bits.get(start + 3) * 8);
            if ((bits.get(start + 0) + bits.get(start + 1) + bits.get(start + 2) + bits.get(start + 3) + bits.get(start + 4)) % 2 != 1) {
                return null;
            }
            // crc[k] is the running XOR of one bit over every decoded character, sentinels
            // included; crc[0] holds bit 3 and crc[3] holds bit 0. Because 48 is 0x30, the low
            // four bits of each character equal its 4-bit code.
            int[] crc = {0, 0, 0, 0};
            for (int i = 0; i < result.length(); i++) {
                crc[0] = (crc[0] + ((result.charAt(i) >> 3) & 0x01)) % 2;
                crc[1] = (crc[1] + ((result.charAt(i) >> 2) & 0x01)) % 2;
                crc[2] = (crc[2] + ((result.charAt(i) >> 1) & 0x01)) % 2;
                crc[3] = (crc[3] + ((result.charAt(i) >> 0) & 0x01)) % 2;
            }
            if (crc[3] != (ccrc >> 0 & 0x01) ||
                    crc[2] != (ccrc >> 1 & 0x01) ||
                    crc[1] != (ccrc >> 2 & 0x01) ||
                    crc[0] != (ccrc >> 3 & 0x01)) {
                return null;
            }
        }
        return result;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Holds one read of up to _bufferSize samples.
        short sData[] = new short[_bufferSize];
        Long iTotalBytes = 0L;
        String result = null;

        boolean bStop = false;
        while (bStop == false && !isCancelled()) {
            try {
                iTotalBytes = new Long(_audioRecord.read(sData, 0, _bufferSize));
            } catch (Exception ignored) {
            }

            if (iTotalBytes > 0) {
                int i;
                for (i = 0; i < iTotalBytes; i++) {//find first short increase. may not work well
                    if (isCancelled()) {
                        bStop = true;
                        break;
                    }
                    // Only a positive sample at or above the floor starts a capture. Negative
                    // peaks count as signal only once capture is under way.
                    if (sData[i] >= MIN_MAGNITUDE) {
                        break;
                    }
                }
                if (bStop)
                    break;
                // no signal in this buffer, keep listening
                if (i >= iTotalBytes)
                    continue;

                // Samples are stored low byte first and turned back into shorts once capture ends.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                for (; i < iTotalBytes; i++) {
                    outputStream.write(sData[i] & 0xff);
                    outputStream.write(sData[i] >> 8);
                }

                boolean bDone = false;
                int iNumOfLowCycle = 0;
                long iCumulativeRead = 0;
                // Capture ends on any of these: 0.250 × 44100 = 11025 quiet samples in a row (the
                // count carries across reads), MAX_READ bytes beyond the first buffer, a negative
                // read result, or cancellation.
                while (bDone == false && !isCancelled()) {
                    iTotalBytes = new Long(_audioRecord.read(sData, 0, _bufferSize));
                    if (iTotalBytes < 0) bDone = true;

                    for (i = 0; i < iTotalBytes; i++) {
                        outputStream.write(sData[i] & 0xff);
                        outputStream.write(sData[i] >> 8);
                        if (sData[i] >= MIN_MAGNITUDE || (-MIN_MAGNITUDE) >= sData[i]) {
                            iNumOfLowCycle = 0;
                        } else {
                            iNumOfLowCycle++;
                        }
                    }

                    iCumulativeRead += iTotalBytes * 2;
                    if (iNumOfLowCycle >= 0.250 * FREQUENCY || iCumulativeRead >= MAX_READ) {
                        bDone = true;
                    }
                }
                if (isCancelled()) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                    break;
                }

                byte[] byteData = outputStream.toByteArray();

                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }

                if (byteData != null) {
                    short[] data = new short[byteData.length / 2];
                    for (i = 0; i < data.length; i++) {
                        short lsb = (short) (byteData[2 * i + 0] & 0xff);
                        short msb = (short) (byteData[2 * i + 1] << 8);
                        data[i] = (short) (msb | lsb);
                    }

                    result = Parse(data); //forward
                    // Reversing the samples lets a swipe in the other direction decode, since its
                    // bits arrive in reverse order.
                    if (result == null) {
                        for (i = 0; i < data.length / 2; i++) {
                            short temp = data[i];
                            data[i] = data[data.length - i - 1];
                            data[data.length - i - 1] = temp;
                        }
                        result = Parse(data); //backward
                    }
                }
                // One capture ends this task whether or not it decoded; onPostExecute then reports
                // it and starts a new task.
                bStop = true;
            } else {
                // Nothing read, or a read error such as no microphone, is no swipe: the task stops
                // the recorder and cancels itself, so nothing is reported and monitoring does not
                // restart.
                _audioRecord.stop();
                cancel(false);
            }
        }
        // A cancelled task leaves the recorder alone; whoever cancelled it has already stopped it.
        if (!isCancelled())
            _audioRecord.stop();
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (!isCancelled()) {
            boolean hasCard = result != null;
            if (hasCard) {
                // Drops the first and last characters, which are normally the ';' and '?'
                // sentinels that Parse keeps.
                result = result.substring(1, result.length() - 1);
            }

            LoyaltyCardController.onCardSwiped(hasCard, result);

            //AsyncTask object is not reusable. We need a new one for next run
            MagneticCardReader.startMonitoring();
        }
    }
}
