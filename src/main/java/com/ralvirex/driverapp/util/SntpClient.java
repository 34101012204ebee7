/*
 * Gets the current wall-clock time from an NTP server using one SNTP request over UDP, run on an
 * AsyncTask background thread. The listener receives milliseconds since 1970 on the main thread,
 * or null on any failure. The result is the device's send time plus monotonic elapsed time,
 * corrected by the averaged server-to-device clock offset.
 */
package com.ralvirex.driverapp.util;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {

  private static final int NTP_PORT = 123;
  private static final int NTP_MODE_CLIENT = 3;
  private static final int NTP_VERSION = 3;
  private static final int NTP_PACKET_SIZE = 48;
  private static final int TRANSMIT_TIME_OFFSET = 40;
  private static final int RECEIVE_TIME_OFFSET = 32;
  private static final int ORIGINATE_TIME_OFFSET = 24;
  /**
   * Seconds between the NTP epoch (1900) and the Unix epoch (1970): 70 years of 365 days plus 17
   * leap days, 25567 days × 86400 = 2,208,988,800.
   */
  private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

  /**
   * If creating or starting the task throws, the listener is called synchronously with null.
   * Otherwise it is called later from onPostExecute().
   */
  public void requestTime(String ntpHost, int timeout, Listener listener) {
    try {
      SntpTask sntpTask = new SntpTask(ntpHost, timeout, listener);
      sntpTask.execute();
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      listener.onResult(null);
    }
  }

  public static class SntpTask extends AsyncTask<Void, Void, Long> {

    private final String host;

    private final int timeout;

    private final Listener listener;

    public SntpTask(String host, int timeout, Listener listener) {
      this.host = host;
      this.timeout = timeout;
      this.listener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
      DatagramSocket socket = null;
      try {
        socket = new DatagramSocket();
        socket.setSoTimeout(this.timeout);

        InetAddress address = InetAddress.getByName(this.host);
        byte[] buffer = new byte[NTP_PACKET_SIZE];
        DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

        // Mode 3 (client) goes in the low three bits and version 3 in bits 3–5, giving 27 with a
        // leap indicator of 0.
        buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

        long requestTicks = System.currentTimeMillis();
        // The monotonic clock measures the round trip, so wall-clock changes during the request do
        // not skew it.
        long requestTimeOfDevice = SystemClock.elapsedRealtime();
        writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTicks);

        socket.send(request);

        // The response reuses the request buffer, so the request bytes are overwritten with the
        // server's reply.
        DatagramPacket response = new DatagramPacket(buffer, buffer.length);
        socket.receive(response);

        long responseTicks = SystemClock.elapsedRealtime();
        long responseTime = requestTicks + (responseTicks - requestTimeOfDevice);

        // The server echoes the transmit timestamp written above into the originate field, so this
        // is about requestTicks.
        long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
        long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
        long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

        // clock offset between server and device, averaged over the request and response legs
        long offset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

        // Example: originate 1000, receive 1600, transmit 1610, response 1050 gives offset (600 +
        // 560) / 2 = 580 and a time of 1630.
        long currentTime = responseTime + offset;

        // Adds the time spent since the reply arrived, so the value is current when returned.
        currentTime += (SystemClock.elapsedRealtime() - responseTicks);
        return currentTime;
      } catch (Exception ignored) {
      } finally {
        if (socket != null) {
          socket.close();
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Long aLong) {
      this.listener.onResult(aLong);
    }

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value. Each signed byte is mapped to
     * 0–255, so byte -1 (0xFF) becomes 0x7F + 0x80 = 255.
     */
    private long read32(byte[] buffer, int offset) {
      byte b0 = buffer[offset];
      byte b1 = buffer[offset + 1];
      byte b2 = buffer[offset + 2];
      byte b3 = buffer[offset + 3];

      int i0 = ((b0 & 0x80) == 0x80) ? (b0 & 0x7F) + 0x80 : b0;
      int i1 = ((b1 & 0x80) == 0x80) ? (b1 & 0x7F) + 0x80 : b1;
      int i2 = ((b2 & 0x80) == 0x80) ? (b2 & 0x7F) + 0x80 : b2;
      int i3 = ((b3 & 0x80) == 0x80) ? (b3 & 0x7F) + 0x80 : b3;

      return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
    }

    /**
     * Converts NTP seconds and a 1/2^32-second fraction to Unix milliseconds. For example, a
     * fraction of 0x80000000 adds 500 ms.
     */
    private long readTimeStamp(byte[] buffer, int offset) {
      long seconds = read32(buffer, offset);
      long fraction = read32(buffer, offset + 4);
      return ((seconds - OFFSET_1900_TO_1970) * 1000)
        + ((fraction * 1000L) / 0x100000000L);
    }

    /**
     * Example: time 1234 ms splits into 1 second and 234 ms, and the fraction becomes 234 × 2^32 /
     * 1000.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long time) {
      long seconds = time / 1000L;
      long milliseconds = time - seconds * 1000L;
      seconds += OFFSET_1900_TO_1970;
      buffer[offset++] = (byte) (seconds >> 24);
      buffer[offset++] = (byte) (seconds >> 16);
      buffer[offset++] = (byte) (seconds >> 8);
      buffer[offset++] = (byte) (seconds >> 0);
      long fraction = milliseconds * 0x100000000L / 1000L;
      buffer[offset++] = (byte) (fraction >> 24);
      buffer[offset++] = (byte) (fraction >> 16);
      buffer[offset++] = (byte) (fraction >> 8);
      // The lowest fraction byte is a random value instead of the fraction's own byte. It carries
      // weight far below one millisecond.
      buffer[offset++] = (byte) (Math.random() * 255.0);
    }
  }

  /**
   * Receives milliseconds since 1970, or null when the request failed.
   */
  public interface Listener {
    void onResult(Long aLong);
  }
}
