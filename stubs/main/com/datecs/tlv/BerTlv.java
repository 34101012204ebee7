// Stand-in for the Datecs SDK's BER-TLV class (com.datecs.tlv.BerTlv; the Datecs SDK is not served by
// a registry). Real BER-TLV (ISO/IEC 8825-1, as EMV uses it): one- or multi-byte tags, short and
// long definite lengths; parses a TLV list and encodes one TLV.
package com.datecs.tlv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BerTlv {
    private final int tag;
    private final byte[] value;

    public BerTlv(int tag, byte[] value) {
        this.tag = tag;
        this.value = value == null ? new byte[0] : value.clone();
    }

    /** The tag bytes as one number, e.g. 0x9F02 for the two-byte tag 9F 02. */
    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    /** The value bytes as a big-endian number (the low 32 bits when longer than four bytes). */
    public int getValueInt() {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** The value bytes as text, one character per byte. */
    public String getValueString() {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    /** Tag, length and value bytes of this TLV. */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int shift = 24;
        while (shift > 0 && ((tag >>> shift) & 0xFF) == 0) shift -= 8;
        for (; shift >= 0; shift -= 8) out.write((tag >>> shift) & 0xFF);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) out.write((length >>> (8 * i)) & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The first TLV of the data. */
    public static BerTlv create(byte[] data) {
        List<BerTlv> list = new ArrayList<>();
        parse(data, 0, list, 1);
        if (list.isEmpty()) throw new IllegalArgumentException("No TLV in empty data");
        return list.get(0);
    }

    /** Every TLV of the data, in order; the data must hold whole TLVs only. */
    public static List<BerTlv> createList(byte[] data) {
        List<BerTlv> list = new ArrayList<>();
        parse(data, 0, list, Integer.MAX_VALUE);
        return list;
    }

    private static void parse(byte[] data, int pos, List<BerTlv> out, int max) {
        while (pos < data.length && out.size() < max) {
            // tag: low five bits all set means more tag bytes follow, each with bit 8 set but the last
            int tag = data[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int b;
                do {
                    if (pos >= data.length) throw new IllegalArgumentException("Tag runs past the end of the data");
                    if (tag > 0xFFFFFF) throw new IllegalArgumentException("Tag longer than four bytes");
                    b = data[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            // length: short form below 0x80; 0x81..0x84 give the number of length bytes that follow
            if (pos >= data.length) throw new IllegalArgumentException("Missing length of tag " + Integer.toHexString(tag));
            int length = data[pos++] & 0xFF;
            if (length == 0x80) throw new IllegalArgumentException("Indefinite length is not used in BER-TLV for EMV");
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 4) throw new IllegalArgumentException("Length field of " + count + " bytes");
                if (pos + count > data.length) throw new IllegalArgumentException("Length runs past the end of the data");
                long l = 0;
                for (int i = 0; i < count; i++) l = (l << 8) | (data[pos++] & 0xFF);
                if (l > Integer.MAX_VALUE) throw new IllegalArgumentException("Length " + l + " too large");
                length = (int) l;
            }
            if (length > data.length - pos) {
                throw new IllegalArgumentException("Value of tag " + Integer.toHexString(tag) + " needs " + length + " bytes, " + (data.length - pos) + " left");
            }
            out.add(new BerTlv(tag, Arrays.copyOfRange(data, pos, pos + length)));
            pos += length;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(Integer.toHexString(tag).toUpperCase()).append(':');
        for (byte b : value) s.append(String.format("%02X", b));
        return s.toString();
    }
}
